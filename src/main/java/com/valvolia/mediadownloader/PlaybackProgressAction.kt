/*
 * Adapts updatePlaybackProgress into a function value taking task id, position and duration in
 * milliseconds.
 */
package com.valvolia.mediadownloader

internal class PlaybackProgressAction(private val viewModel: MediaDownloaderViewModel) :
    (String, Long, Long) -> Unit {
    override fun invoke(taskId: String, positionMs: Long, durationMs: Long) =
        viewModel.updatePlaybackProgress(taskId, positionMs, durationMs)
}
