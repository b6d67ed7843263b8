/*
 * Immutable value describing one recording by id, channel, program title, start time and bytes
 * written.
 */
package at.minodor.castlauncher

data class RecordingInfo(
    val id: String,
    val channelName: String,
    val programTitle: String,
    val startTime: Long,
    val bytesWritten: Long,
)
