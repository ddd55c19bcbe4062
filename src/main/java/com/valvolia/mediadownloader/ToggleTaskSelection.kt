/*
 * Flips one task id in or out of the shared selection; emptying the set here leaves the
 * multi-select flag unchanged.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class ToggleTaskSelection(
    private val selectedTaskIds: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(id: String) {
        selectedTaskIds.value =
            if (id in selectedTaskIds.value) selectedTaskIds.value - id
            else selectedTaskIds.value + id
    }
}
