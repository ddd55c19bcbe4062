package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class SelectAllTasks(
    private val currentFilteredSize: Int,
    private val selectedTaskIds: MutableState<Set<String>>,
    private val state: State<MediaDownloaderUiState>
) : () -> Unit {
    /**
     * currentFilteredSize is fixed when this is built, so a changed count needs a new instance.
     */
    override fun invoke() {
        // Clears the selection if everything is already selected, otherwise selects every history task
        selectedTaskIds.value = if (selectedTaskIds.value.size == currentFilteredSize) {
            emptySet()
        } else {
            // Ids are read from the state when invoked, not when constructed.
            state.value.history.map { it.id }.toSet()
        }
    }
}
