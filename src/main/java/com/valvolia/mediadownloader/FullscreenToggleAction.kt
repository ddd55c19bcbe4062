package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class FullscreenToggleAction(
    private val task: DownloadTask,
    private val isFullscreenDelegate: MutableState<Boolean>,
    private val controlsVisibleDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Flips the flag, and any toggle also makes the controls visible.
        isFullscreenDelegate.value = !isFullscreenDelegate.value
        controlsVisibleDelegate.value = true
        AppLogger.event(
            "player",
            "fullscreenToggled",
            "taskId" to task.id,
            "fullscreen" to isFullscreenDelegate.value,
        )
    }
}
