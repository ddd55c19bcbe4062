/*
 * Builds the screen body as a lambda that takes padding, stacking layers in one Box: tab content
 * first, then a bottom notice, a batch-delete dialog and, on top-level pages, the bottom bar.
 * Selection, multi-select, filter and dialog flags come in as MutableState holders owned by the
 * caller. The tab content and the delete dialog read and write these same holders, so changes in
 * one show up in the other on the next recomposition. Scroll hookup and haze are turned off
 * whenever a sub-page is active.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze

@Composable
internal fun MediaDownloaderAppContent(
    isSubPageActive: Boolean,
    brandNestedScrollConnection: NestedScrollConnection,
    hazeState: HazeState,
    viewModel: MediaDownloaderViewModel,
    uiState: State<MediaDownloaderUiState>,
    homeListState: LazyListState,
    sharedTransitionScope: SharedTransitionScope,
    activeTaskSharedTaskId: String,
    historySharedTaskId: String,
    playerTransitionPhase: PlayerTransitionPhase,
    playerTransitionSource: MutableState<PlayerTransitionSource?>,
    historyListState: LazyListState,
    isMultiSelectActive: MutableState<Boolean>,
    selectedTaskIds: MutableState<Set<String>>,
    isFilterExpanded: MutableState<Boolean>,
    selectedFilterKeys: MutableState<Set<String>>,
    showBatchDeleteConfirm: MutableState<Boolean>,
    settingsListState: LazyListState,
    isSettingsSubPageActive: MutableState<Boolean>,
    visibleNotice: MutableState<String?>,
): @Composable (PaddingValues) -> Unit {
    // Returns a lambda instead of drawing here, so the caller can supply innerPadding later; only
    // the tab content uses that padding.
    return { innerPadding ->
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(if (!isSubPageActive) Modifier.nestedScroll(brandNestedScrollConnection) else Modifier)
                    .then(if (!isSubPageActive) Modifier.haze(state = hazeState) else Modifier),
            ) {
                // visible is always true, so this never animates in or out; its scope is passed
                // down as animatedVisibilityScope for shared transitions.
                AnimatedVisibility(
                    visible = true,
                    modifier = Modifier.fillMaxSize(),
                    content = {
                        MediaDownloaderAppTabContent(
                            animatedVisibilityScope = this,
                            innerPadding = innerPadding,
                            uiState = uiState,
                            homeListState = homeListState,
                            sharedTransitionScope = sharedTransitionScope,
                            activeTaskSharedTaskId = activeTaskSharedTaskId,
                            historySharedTaskId = historySharedTaskId,
                            playerTransitionPhase = playerTransitionPhase,
                            viewModel = viewModel,
                            playerTransitionSource = playerTransitionSource,
                            historyListState = historyListState,
                            isMultiSelectActive = isMultiSelectActive,
                            selectedTaskIds = selectedTaskIds,
                            isFilterExpanded = isFilterExpanded,
                            selectedFilterKeys = selectedFilterKeys,
                            showBatchDeleteConfirm = showBatchDeleteConfirm,
                            settingsListState = settingsListState,
                            isSettingsSubPageActive = isSettingsSubPageActive,
                        )
                    }
                )
            }

            // Drawn after the content box, so it sits above the content; message is nullable.
            BottomNotice(
                message = visibleNotice.value,
                hazeState = hazeState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    // Keeps the notice above the bottom bar while it is shown
                    .padding(bottom = if (isSubPageActive) 16.dp else 98.dp),
            )

            if (showBatchDeleteConfirm.value) {
                // Captured at composition for the dialog text; for example, three selected tasks
                // give a count of 3.
                val count = selectedTaskIds.value.size
                // The order matters: it deletes using the current selection, then clears the
                // selection, leaves multi-select and closes the dialog. If the selection were
                // cleared first, deleteTasks would get an empty set.
                val onBatchDelete: (Boolean) -> Unit = { deleteFiles ->
                    viewModel.deleteTasks(selectedTaskIds.value, deleteFiles)
                    selectedTaskIds.value = emptySet()
                    isMultiSelectActive.value = false
                    showBatchDeleteConfirm.value = false
                }
                // remember keeps one lambda instance across recompositions; dismissing only hides
                // the dialog and keeps the selection.
                val onBatchDeleteDismiss = remember { { showBatchDeleteConfirm.value = false } }
                BatchDeleteConfirmDialog(
                    count = count,
                    onConfirm = onBatchDelete,
                    onDismiss = onBatchDeleteDismiss,
                )
            }

            // Sub-pages hide the bar; it is drawn last, so it covers the notice area that the 98dp
            // padding keeps clear.
            if (!isSubPageActive) {
                // Reads uiState.value, so a tab change in the view model recomposes the bar; taps
                // go straight to selectTab.
                TelegramStyleBottomBar(
                    selectedTab = uiState.value.selectedTab,
                    onTabSelected = { tab -> viewModel.selectTab(tab) },
                    modifier = Modifier.align(Alignment.BottomCenter),
                    hazeState = hazeState,
                )
            }
        }
    }
}
