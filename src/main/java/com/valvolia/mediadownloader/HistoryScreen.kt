package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

// SKELETON: helper-3 replaces this file.

@Composable
internal fun HistoryScreen(
    state: List<DownloadTask>,
    listState: LazyListState,
    hasMoreHistory: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    historySharedTaskId: String?,
    canOpenHistoryItems: Boolean,
    playerTransitionPhase: PlayerTransitionPhase,
    onLoadMoreHistory: () -> Unit,
    onDeleteTask: (String) -> Unit,
    onOpenTask: (DownloadTask) -> Unit,
    onShareTask: (DownloadTask) -> Unit,
    isMultiSelectActive: Boolean,
    selectedTaskIds: Set<String>,
    onSelectedTaskIdsChange: (Set<String>) -> Unit,
    onMultiSelectToggle: (Boolean) -> Unit,
    isFilterExpanded: Boolean,
    selectedFilterKeys: Set<String>,
    availableFilterChips: List<HistoryFilterChip>,
    onSelectedFilterKeysChange: (String) -> Unit,
    onSelectAll: () -> Unit,
    onDeleteSelected: () -> Unit,
    onExitMultiSelect: () -> Unit,
) {
}

@Composable
internal fun BatchDeleteConfirmDialog(count: Int, onConfirm: (Boolean) -> Unit, onDismiss: () -> Unit) {
}

@Composable
internal fun BatchOperationBar(
    selectedCount: Int,
    allSelected: Boolean,
    onToggleSelectAll: () -> Unit,
    onDeleteClick: () -> Unit,
    onCancelMultiSelect: () -> Unit,
) {
}

@Composable
internal fun PlatformChipRow(
    selectedFilterKeys: Set<String>,
    availableFilterChips: List<HistoryFilterChip>,
    onFilterKeySelected: (String) -> Unit,
) {
}

internal class HistoryTransitionSpec(private val duration: Int) : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform = fadeIn() togetherWith fadeOut()
}

@Composable
internal fun ThumbnailPreview(task: DownloadTask, modifier: Modifier, showOverlay: Boolean, contentScale: ContentScale) {
}
