/*
 * Holds one listing entry with its channel, title, optional text and its start and end in epoch
 * milliseconds; being Serializable lets EpgManager store whole maps of them on disk.
 */
package at.minodor.castlauncher

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class EpgProgram(
    val channelId: String,
    val title: String,
    val description: String? = null,
    val startTime: Long,
    val endTime: Long,
    val category: String? = null
) : java.io.Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }
    fun isCurrentlyPlaying(): Boolean {
        val now = System.currentTimeMillis()
        // Counts both the start and the end millisecond as playing.
        return now in startTime..endTime
    }

    fun getTimeRange(): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.GERMAN)
        val start = sdf.format(Date(startTime))
        val end = sdf.format(Date(endTime))
        return "$start - $end"
    }
}
