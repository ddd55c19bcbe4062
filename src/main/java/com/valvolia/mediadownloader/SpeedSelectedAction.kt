/*
 * Applies a chosen playback speed. It stores the speed in state, sets it on the player when one
 * exists, closes the speed menu, shows the controls and logs the choice.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class SpeedSelectedAction(
    private val player: ExoPlayer?,
    private val task: DownloadTask,
    private val playbackSpeed: MutableFloatState,
    private val speedMenuExpanded: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
) : (Float) -> Unit {
    override fun invoke(speed: Float) {
        // The state is set whether or not a player exists, so with a null player only the state
        // records the new speed.
        playbackSpeed.floatValue = speed
        player?.setPlaybackSpeed(speed)
        speedMenuExpanded.value = false
        controlsVisible.value = true
        AppLogger.event(
            "player",
            "speedSelected",
            "taskId" to task.id,
            "speed" to speed,
        )
    }
}
