/*
 * Flips the fullscreen flag on each call, forces the playback controls to show, and logs the
 * result.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class FullscreenToggleAction(
    private val task: DownloadTask,
    private val isFullscreen: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isFullscreen.value = !isFullscreen.value
        controlsVisible.value = true
        // Logged after the flip, so the fullscreen field records the new value.
        AppLogger.event(
            "player",
            "fullscreenToggled",
            "taskId" to task.id,
            "fullscreen" to isFullscreen.value,
        )
    }
}
