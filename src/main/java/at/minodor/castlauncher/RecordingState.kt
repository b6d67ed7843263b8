/*
 * Sealed set of recording outcomes: ongoing, finished, or failed with a message.
 */
package at.minodor.castlauncher

sealed class RecordingState {
    object Recording : RecordingState()
    object Completed : RecordingState()
    data class Error(val message: String) : RecordingState()
}
