/*
 * Flips one history filter key, or clears them all on null, then stores the new set locally and
 * passes it to the view model.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class ToggleHistoryFilter(
    private val viewModel: MediaDownloaderViewModel,
    private val selectedFilterKeys: MutableState<Set<String>>
) : (String?) -> Unit {
    override fun invoke(key: String?) {
        // A null key clears all filters
        val nextFilterKeys =
            when {
                key == null -> emptySet()
                // With {a, b} selected, key b gives {a} and key c gives {a, b, c}.
                key in selectedFilterKeys.value -> selectedFilterKeys.value - key
                else -> selectedFilterKeys.value + key
            }
        selectedFilterKeys.value = nextFilterKeys
        viewModel.setHistoryFilters(nextFilterKeys)
    }
}
