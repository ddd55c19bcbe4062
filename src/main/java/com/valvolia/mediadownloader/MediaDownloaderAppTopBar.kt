/*
 * Holds the states the app's top bar reads and, when invoked in composition, shows the collapsing
 * brand bar on main pages only. The tab, filter and selection values are read inside invoke, so
 * changes to them recompose the bar.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class MediaDownloaderAppTopBar(
    private val isSubPageActive: Boolean,
    private val activeBrandCollapsePx: MutableFloatState,
    private val brandCollapseRangePx: Float,
    private val state: State<MediaDownloaderUiState>,
    private val isFilterExpanded: MutableState<Boolean>,
    private val selectedFilterKeys: MutableState<Set<String>>,
    private val isMultiSelectActive: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // On a sub page nothing is drawn, so the brand bar and its filter toggle disappear.
        if (!isSubPageActive) {
            // The remembered toggle lambda writes straight back into isFilterExpanded. A non-empty
            // key set is passed as the filter-active flag.
            CollapsingBrandTopBar(
                state.value.selectedTab,
                activeBrandCollapsePx,
                brandCollapseRangePx,
                isFilterExpanded.value,
                remember { { expanded: Boolean -> isFilterExpanded.value = expanded } },
                selectedFilterKeys.value.isNotEmpty(),
                isMultiSelectActive.value
            )
        }
    }
}
