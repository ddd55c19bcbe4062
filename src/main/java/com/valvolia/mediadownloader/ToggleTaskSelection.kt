package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class ToggleTaskSelection(
    private val selectedTaskIdsDelegate: MutableState<Set<String>>
) : (String) -> Unit {
    override fun invoke(id: String) {
        // Toggles membership, removing a present id or adding an absent one, via a new set.
        selectedTaskIdsDelegate.value =
            if (id in selectedTaskIdsDelegate.value) selectedTaskIdsDelegate.value - id
            else selectedTaskIdsDelegate.value + id
    }
}
