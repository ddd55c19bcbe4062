/*
 * Shows the Home, History and Settings tabs as stacked full-size layers, each shifted sideways by
 * an animated fractional tab index, so changing the selected tab slides them across the screen. UI
 * data comes from uiState, and user actions are routed either to view-model calls or to writes on
 * the MutableState holders owned by the caller. Before opening the player from Home or History,
 * the code records which source it was opened from and only then calls openPlayer. History
 * multi-select, selection and filter state are updated here, and filter changes are also passed to
 * the view model.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex

/**
 * Reads uiState.value during composition, so any change to the UI state recomposes this function
 * and all three tabs with it; the MutableState parameters are read when passed down and written
 * back from the screens' callbacks.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun MediaDownloaderAppTabContent(
    animatedVisibilityScope: AnimatedVisibilityScope,
    innerPadding: PaddingValues,
    uiState: State<MediaDownloaderUiState>,
    homeListState: LazyListState,
    sharedTransitionScope: SharedTransitionScope,
    activeTaskSharedTaskId: String?,
    historySharedTaskId: String?,
    playerTransitionPhase: PlayerTransitionPhase,
    viewModel: MediaDownloaderViewModel,
    playerTransitionSource: MutableState<PlayerTransitionSource?>,
    historyListState: LazyListState,
    isMultiSelectActive: MutableState<Boolean>,
    selectedTaskIds: MutableState<Set<String>>,
    isFilterExpanded: MutableState<Boolean>,
    selectedFilterKeys: MutableState<Set<String>>,
    showBatchDeleteConfirm: MutableState<Boolean>,
    settingsListState: LazyListState,
    isSettingsSubPageActive: MutableState<Boolean>
) {
    val selectedTab = uiState.value.selectedTab
    // Animates from the previous tab's ordinal to the new one over 240 ms; a jump from ordinal 0
    // to ordinal 2 passes through 1, so the middle tab briefly slides across the screen as well.
    val selectedIndexFraction by animateFloatAsState(
        selectedTab.ordinal.toFloat(),
        tween(durationMillis = 240, easing = FastOutSlowInEasing),
        label = "selected-tab-index"
    )
    // All three tabs stay in composition at all times and unselected ones are only moved out of
    // view, so their list states survive tab switches.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The selected tab is drawn above the others; each tab slides with the animated tab index.
        Box(
            modifier = Modifier.fillMaxSize()
                .zIndex(
                    if (selectedTab == AppTab.Home) 1f
                    else 0f
                )
                .graphicsLayer {
                    // The offset is zero for the selected tab and one full width per ordinal step
                    // away from it; halfway from 0 to 1 the fraction is 0.5, so tab 0 sits at
                    // minus half a width and tab 1 at plus half a width.
                    translationX = (AppTab.Home.ordinal - selectedIndexFraction) * size.width
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Only the top inner padding is applied here; bottom padding is left to the screen.
            Box(
                modifier = Modifier.padding(top = innerPadding.calculateTopPadding()).fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Both open callbacks set playerTransitionSource before calling openPlayer, so the
                // source is already recorded when the player opens; the active-task path marks
                // ActiveTask and the other path marks History.
                DownloadHome(
                    state = uiState.value,
                    listState = homeListState,
                    sharedTransitionScope = sharedTransitionScope,
                    animatedVisibilityScope = animatedVisibilityScope,
                    activeTaskSharedTaskId = activeTaskSharedTaskId,
                    historySharedTaskId = historySharedTaskId,
                    playerTransitionPhase = playerTransitionPhase,
                    onUrlChange = { viewModel.onUrlChange(it) },
                    onSubmitUrl = { viewModel.submitUrl() },
                    onClearUrlInput = { viewModel.clearUrlInput() },
                    onSelectConversionPreset = { viewModel.selectConversionPreset(it) },
                    onRetryTask = { viewModel.retryTask(it) },
                    onDeleteTask = { viewModel.deleteTask(it) },
                    onOpenTask = { task ->
                        playerTransitionSource.value = PlayerTransitionSource.History
                        viewModel.openPlayer(task)
                    },
                    onOpenPlayerFromActiveTask = { task ->
                        playerTransitionSource.value = PlayerTransitionSource.ActiveTask
                        viewModel.openPlayer(task)
                    },
                    onCancelTask = { viewModel.cancelTask(it) }
                )
            }
        }
        // zIndex changes as soon as the tab is selected rather than when the slide ends, so the
        // incoming tab draws over the outgoing one for the whole animation.
        Box(
            modifier = Modifier.fillMaxSize()
                .zIndex(
                    if (selectedTab == AppTab.History) 1f
                    else 0f
                )
                .graphicsLayer {
                    translationX = (AppTab.History.ordinal - selectedIndexFraction) * size.width
                },
            contentAlignment = Alignment.TopStart
        ) {
            // The filter callback toggles a single key: it removes the key if present and adds it
            // otherwise, then sends the whole updated set to setHistoryFilters.
            Box(
                modifier = Modifier.padding(top = innerPadding.calculateTopPadding()).fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Used as a remember key for onSelectAll so that lambda is rebuilt whenever the
                // number of loaded history items changes.
                val currentFilteredSize = uiState.value.history.size
                // History items can be opened only while no player is open (uiState.playerTask is null).
                HistoryScreen(
                    history = uiState.value.history,
                    listState = historyListState,
                    hasMoreHistory = uiState.value.hasMoreHistory,
                    sharedTransitionScope = sharedTransitionScope,
                    animatedVisibilityScope = animatedVisibilityScope,
                    historySharedTaskId = historySharedTaskId,
                    canOpenHistoryItems = uiState.value.playerTask == null,
                    playerTransitionPhase = playerTransitionPhase,
                    onLoadMoreHistory = { viewModel.loadMoreHistory() },
                    onDeleteTask = { viewModel.deleteTask(it) },
                    onOpenTask = { task ->
                        playerTransitionSource.value = PlayerTransitionSource.History
                        viewModel.openPlayer(task)
                    },
                    onShareTask = { viewModel.shareTask(it) },
                    isMultiSelectActive = isMultiSelectActive.value,
                    selectedTaskIds = selectedTaskIds.value,
                    onSelectedTaskIdsChange = remember {
                        { ids: Set<String> -> selectedTaskIds.value = ids }
                    },
                    onMultiSelectToggle = remember {
                        { active: Boolean ->
                            isMultiSelectActive.value = active
                            // Leaving multi-select clears the selection, so earlier picks do not
                            // carry over into the next session.
                            if (!active) {
                                selectedTaskIds.value = emptySet()
                            }
                        }
                    },
                    isFilterExpanded = isFilterExpanded.value,
                    selectedFilterKeys = selectedFilterKeys.value,
                    availableFilterChips = uiState.value.availableFilterChips,
                    onSelectedFilterKeysChange = { key ->
                        val current = selectedFilterKeys.value
                        val updated = if (key in current) current - key else current + key
                        selectedFilterKeys.value = updated
                        viewModel.setHistoryFilters(updated)
                    },
                    onSelectAll = remember(currentFilteredSize, uiState) {
                        {
                            // Acts as a toggle: with 5 loaded items and 3 selected, all 5 ids are
                            // selected; with 5 already selected, the selection is cleared. Only
                            // items currently in uiState.history can be selected this way.
                            selectedTaskIds.value =
                                if (selectedTaskIds.value.size >= currentFilteredSize) emptySet()
                                else uiState.value.history.map { it.id }.toSet()
                        }
                    },
                    onDeleteSelected = remember {
                        { showBatchDeleteConfirm.value = true }
                    },
                    onExitMultiSelect = remember {
                        {
                            // Does the same as turning multi-select off through
                            // onMultiSelectToggle.
                            isMultiSelectActive.value = false
                            selectedTaskIds.value = emptySet()
                        }
                    }
                )
            }
        }
        // Unlike Home and History, Settings gets no top inner-padding wrapper here.
        Box(
            modifier = Modifier.fillMaxSize()
                .zIndex(
                    if (selectedTab == AppTab.Settings) 1f
                    else 0f
                )
                .graphicsLayer {
                    // Uses the same offset rule as the other tabs, so Settings sits to the right
                    // of any tab with a lower ordinal.
                    translationX = (AppTab.Settings.ordinal - selectedIndexFraction) * size.width
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Settings reports sub-page entry and exit upward through
            // isSettingsSubPageActive.
            SettingsScreen(
                viewModel = viewModel,
                listState = settingsListState,
                onSubPageChange = remember {
                    { active: Boolean -> isSettingsSubPageActive.value = active }
                }
            )
        }
    }
}
