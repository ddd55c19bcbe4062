/*
 * Supplies the content lambda for an animated visibility block that shows the internal player.
 * Each composition reads the retained task. If a task is present, it renders InternalPlayerScreen
 * with the shared transition and animation scopes and the current visible flag. It also passes
 * view model actions for dismissing, sharing and reporting playback progress.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PlayerVisibilityContent(
    private val retainedPlayerTask: MutableState<DownloadTask?>,
    private val sharedTransitionScope: SharedTransitionScope,
    private val playerTransitionPhase: PlayerTransitionPhase,
    private val viewModel: MediaDownloaderViewModel,
    private val playerVisible: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        val playerTask = readRetainedPlayerTask(retainedPlayerTask)
        // With no retained task, the block composes nothing.
        if (playerTask == null) return
        InternalPlayerScreen(
            task = playerTask,
            sharedTransitionScope = sharedTransitionScope,
            animatedVisibilityScope = animatedVisibilityScope,
            playerVisible = readPlayerVisible(playerVisible),
            playerTransitionPhase = playerTransitionPhase,
            onDismiss = ClosePlayerAction(viewModel),
            onShareTo = OpenShareMenuAction(viewModel, playerTask),
            onPlaybackProgress = PlaybackProgressAction(viewModel),
        )
    }
}
