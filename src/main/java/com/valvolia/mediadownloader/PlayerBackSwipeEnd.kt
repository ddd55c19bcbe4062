/*
 * Finishes a back-swipe. If an edge drag travelled at least exitThresholdPx in either direction,
 * it closes the player through closeWithProgressSaved. It then clears the shared drag state in
 * every case.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

internal class PlayerBackSwipeEnd(private val exitThresholdPx: Float, private val edgeDragActive: MutableState<Boolean>, private val edgeDragDistance: MutableFloatState, private val onBack: () -> Unit, private val player: ExoPlayer, private val onPlaybackProgress: (
    taskId: String,
    positionMs: Long,
    durationMs: Long,
) -> Unit, private val task: DownloadTask, private val durationMs: MutableLongState, private val lastProgressSaveElapsedMs: MutableLongState) :
    () -> Unit {
    override fun invoke() {
        // abs makes a leftward drag (negative sum) count the same as a rightward one; with a
        // threshold of 100, a distance of -120 closes and 80 does not.
        if (edgeDragActive.value && abs(edgeDragDistance.floatValue) >= exitThresholdPx) {
            closeWithProgressSaved(onBack, player, onPlaybackProgress, task, durationMs, lastProgressSaveElapsedMs)
        }
        // This reset runs whether or not the player closed, so the next gesture starts from a
        // clean state.
        edgeDragActive.value = false
        edgeDragDistance.floatValue = 0f
    }
}
