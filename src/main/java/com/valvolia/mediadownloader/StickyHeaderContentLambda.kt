/*
 * Draws the animated top controls of the sticky header while the header has any height. It maps
 * the multi-select and filter flags to a state number. AnimatedContent then switches between the
 * layouts that HistoryTopControlsLambda draws for each number, using HistoryTransitionSpec for the
 * change.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class StickyHeaderContentLambda(
    private val stickyHeaderHeight: State<Dp>,
    private val isMultiSelectActive: Boolean,
    private val isFilterExpanded: Boolean,
    private val animationDuration: Int,
    private val history: List<DownloadTask>,
    private val selectedTaskIds: Set<String>,
    private val onToggleSelectAll: () -> Unit,
    private val onDeleteClick: () -> Unit,
    private val onCancelMultiSelect: () -> Unit,
    private val selectedFilterKeys: Set<String>,
    private val availableFilterChips: List<HistoryFilterChip>,
    private val onFilterKeySelected: (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // At zero height nothing is composed, so a collapsed header hosts no controls.
        if (stickyHeaderHeight.value > 0.dp) {
            Box(modifier = Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.TopStart) {
                // Multi-select takes priority over an expanded filter: with both flags true the
                // state is 1 and the batch bar shows.
                val targetState = when {
                    isMultiSelectActive -> 1
                    isFilterExpanded -> 2
                    else -> 0
                }
                // The transition spec is remembered per duration, so it is rebuilt only when the
                // duration changes.
                AnimatedContent(targetState = targetState, transitionSpec = remember(animationDuration) { HistoryTransitionSpec(animationDuration) }, label = "history-top-controls") { state: Int ->
                    HistoryTopControlsLambda(history, selectedTaskIds, onToggleSelectAll, onDeleteClick, onCancelMultiSelect, selectedFilterKeys, availableFilterChips, onFilterKeySelected).invoke(this, state)
                }
            }
        }
    }
}
