/*
 * Builds the history list's sticky header as a full-width surface in the background colour. Its
 * height comes from the animated header height state. It is filled by StickyHeaderContentLambda,
 * which receives every setting unchanged.
 */
package com.valvolia.mediadownloader

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class StickyHeaderLambda(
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
    operator fun invoke(stickyHeader: LazyItemScope) {
        // The height is read from state on each composition. clipToBounds keeps the fixed 48dp
        // content from drawing past a smaller height while the header grows or shrinks. Zero tonal
        // elevation leaves the surface the plain background colour.
        Surface(modifier = Modifier.fillMaxWidth().height(stickyHeaderHeight.value).clipToBounds(), color = MaterialTheme.colorScheme.background, tonalElevation = 0.dp) {
            StickyHeaderContentLambda(stickyHeaderHeight, isMultiSelectActive, isFilterExpanded, animationDuration, history, selectedTaskIds, onToggleSelectAll, onDeleteClick, onCancelMultiSelect, selectedFilterKeys, availableFilterChips, onFilterKeySelected).invoke()
        }
    }
}
