/*
 * Tears the player down when the hosting effect is disposed. It saves the current progress with
 * force, detaches the state listener, then releases the player. Progress must be read first,
 * because after release the player can no longer be used.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerReleaseDisposable(
    private val player: ExoPlayer,
    private val listener: PlayerStateListener,
    private val onPlaybackProgress: (String, Long, Long) -> Unit,
    private val task: DownloadTask,
    private val durationMs: MutableLongState,
    private val lastProgressSaveElapsedMs: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        persistPlaybackProgress(
            player = player,
            onPlaybackProgress = onPlaybackProgress,
            task = task,
            durationMs = durationMs,
            lastProgressSaveElapsedMs = lastProgressSaveElapsedMs,
            force = true,
        )
        player.removeListener(listener)
        player.release()
    }
}
