package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.valvolia.mediadownloader.engine.DownloadFormatOption

// SKELETON: helper-7 replaces this file.

@Composable
internal fun DownloadHome(
    state: MediaDownloaderUiState,
    listState: LazyListState,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    activeTaskSharedTaskId: String?,
    historySharedTaskId: String?,
    playerTransitionPhase: PlayerTransitionPhase,
    onUrlChange: (String) -> Unit,
    onSubmitUrl: () -> Unit,
    onClearUrlInput: () -> Unit,
    onSelectConversionPreset: (DownloadFormatOption) -> Unit,
    onRetryTask: (DownloadTask) -> Unit,
    onDeleteTask: (String) -> Unit,
    onOpenTask: (DownloadTask) -> Unit,
    onOpenPlayerFromActiveTask: (DownloadTask) -> Unit,
    onCancelTask: (DownloadTask) -> Unit,
) {
}
