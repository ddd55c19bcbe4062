/*
 * Enters multi-select from one task, and the earlier selection is replaced by just that id rather
 * than added to.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class StartMultiSelect(
    private val isMultiSelectActive: MutableState<Boolean>,
    private val selectedTaskIds: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(id: String) {
        isMultiSelectActive.value = true
        selectedTaskIds.value = setOf(id)
    }
}
