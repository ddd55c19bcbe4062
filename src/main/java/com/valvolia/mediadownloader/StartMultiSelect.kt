package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class StartMultiSelect(
    private val isMultiSelectActiveDelegate: MutableState<Boolean>,
    private val selectedTaskIdsDelegate: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(id: String) {
        isMultiSelectActiveDelegate.value = true
        // Any earlier selection is dropped, so the set holds only this id.
        selectedTaskIdsDelegate.value = setOf(id)
    }
}
