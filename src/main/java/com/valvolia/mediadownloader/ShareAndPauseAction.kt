/*
 * Prepares for sharing. It saves progress with force, pauses the player if there is one, shows the
 * controls, and only then calls the share callback.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class ShareAndPauseAction(
    private val player: ExoPlayer?,
    private val onShare: () -> Unit,
    private val onPlaybackProgress: (String, Long, Long) -> Unit,
    private val task: DownloadTask,
    private val durationMs: MutableLongState,
    private val lastProgressSaveElapsedMs: MutableLongState,
    private val controlsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Saved before pausing and sharing, so the stored position is current before onShare runs.
        persistPlaybackProgress(
            player = player,
            onPlaybackProgress = onPlaybackProgress,
            task = task,
            durationMs = durationMs,
            lastProgressSaveElapsedMs = lastProgressSaveElapsedMs,
            force = true,
        )
        player?.pause()
        controlsVisible.value = true
        onShare()
    }
}
