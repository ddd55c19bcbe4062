/*
 * Builds a callback over two shared Compose states that leaves multi-select mode and empties the
 * selection in the same call, so neither is left out of step.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class ClearMultiSelectAction(
    private val isMultiSelectActive: MutableState<Boolean>,
    private val selectedTaskIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        isMultiSelectActive.value = false
        selectedTaskIds.value = emptySet()
    }
}
