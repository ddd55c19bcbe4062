/*
 * Wraps the shared close routine as a no-argument function object, holding the player, progress
 * callback, task and the duration and last-save-time states so a caller can pass one value instead
 * of a lambda.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

internal class CloseWithProgressSavedAction(
    private val onBack: () -> Unit,
    private val player: ExoPlayer?,
    private val onPlaybackProgress: (String, Long, Long) -> Unit,
    private val task: DownloadTask,
    private val durationMs: MutableLongState,
    private val lastProgressSaveElapsedMs: MutableLongState,
) : () -> Unit {
    override fun invoke() {
        // Each call hands everything to closeWithProgressSaved, including a possibly null player.
        closeWithProgressSaved(
            onBack = onBack,
            player = player,
            onPlaybackProgress = onPlaybackProgress,
            task = task,
            durationMs = durationMs,
            lastProgressSaveElapsedMs = lastProgressSaveElapsedMs,
        )
    }
}
