/*
 * Immutable value describing one recording file by name, Uri, size and last-modified time.
 */
package at.minodor.castlauncher

import android.net.Uri

data class RecordingFile(
    val name: String,
    val uri: Uri,
    val size: Long,
    val lastModified: Long,
)
