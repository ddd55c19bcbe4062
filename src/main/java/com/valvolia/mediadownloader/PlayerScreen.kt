package com.valvolia.mediadownloader

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

// SKELETON: helper-4 replaces this file.

@Composable
internal fun InternalPlayerScreen(
    task: DownloadTask,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    playerVisible: Boolean,
    playerTransitionPhase: PlayerTransitionPhase,
    onDismiss: () -> Unit,
    onShareTo: () -> Unit,
    onShareAction: (String, Long, Long) -> Unit,
) {
}

internal data class VideoMetadata(val durationMs: Long, val width: Int, val height: Int)

internal fun loadVideoMetadata(context: Context, taskId: String, filePath: String): VideoMetadata = VideoMetadata(0L, 0, 0)

internal fun persistPlaybackProgress(
    player: ExoPlayer?,
    onPlaybackProgress: (String, Long, Long) -> Unit,
    task: DownloadTask,
    durationMsDelegate: MutableLongState,
    lastProgressSaveElapsedMsDelegate: MutableLongState,
    force: Boolean,
) {
}

internal fun closeWithProgressSaved(
    onBack: () -> Unit,
    player: ExoPlayer?,
    onPlaybackProgress: (String, Long, Long) -> Unit,
    task: DownloadTask,
    durationMsDelegate: MutableLongState,
    lastProgressSaveElapsedMsDelegate: MutableLongState,
) {
}

internal fun startLongPressFastForward(
    player: ExoPlayer,
    task: DownloadTask,
    playbackState: MutableState<Int>,
    controlsVisible: MutableState<Boolean>,
    controlsVisibleBeforeLongPress: MutableState<Boolean>,
    wasPlayingBeforeLongPress: MutableState<Boolean>,
    playbackSpeed: MutableFloatState,
    speedBeforeLongPress: MutableFloatState,
    longPressFastForwardActive: MutableState<Boolean>,
) {
}

internal fun stopLongPressFastForward(
    player: ExoPlayer,
    task: DownloadTask,
    longPressFastForwardActive: MutableState<Boolean>,
    speedBeforeLongPress: MutableFloatState,
    wasPlayingBeforeLongPress: MutableState<Boolean>,
    onPlaybackProgress: (String, Long, Long) -> Unit,
    durationMs: MutableLongState,
    lastProgressSaveElapsedMs: MutableLongState,
    playbackSpeed: MutableFloatState,
    controlsVisibleBeforeLongPress: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
) {
}
