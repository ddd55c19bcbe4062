/*
 * Renders one state of the history list's top controls for an animated content transition. The
 * state number picks the batch selection bar, the platform filter chip row, or a blank row of the
 * same 48dp height.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HistoryTopControlsLambda(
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
    operator fun invoke(
        scope: AnimatedContentScope,
        state: Int,
    ) {
        // 1 = multi-select bar, 2 = filter chips, otherwise an empty placeholder row
        when (state) {
            1 -> {
                // Select-all is judged against the size of the list passed in, not against any
                // larger full history.
                val currentFilteredSize = history.size
                // All selected is true only for a non-empty list whose size equals the selection
                // count, e.g. 3 of 3. An empty list with no selection reads as not all selected.
                BatchOperationBar(selectedTaskIds.size, currentFilteredSize > 0 && selectedTaskIds.size == currentFilteredSize, onToggleSelectAll, onDeleteClick, onCancelMultiSelect)
            }
            2 -> PlatformChipRow(selectedFilterKeys, availableFilterChips, onFilterKeySelected)
            else -> Box(modifier = Modifier.fillMaxWidth().height(48.dp))
        }
    }
}
