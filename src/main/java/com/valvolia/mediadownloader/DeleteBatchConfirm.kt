package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class DeleteBatchConfirm(
    private val viewModel: MediaDownloaderViewModel,
    private val selectedTaskIdsDelegate: MutableState<Set<String>>,
    private val isMultiSelectActiveDelegate: MutableState<Boolean>,
    private val showBatchDeleteConfirmDelegate: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(deleteFiles: Boolean) {
        // The ids are read before the selection is cleared below; reordering would pass an empty
        // set.
        viewModel.deleteTasks(selectedTaskIdsDelegate.value, deleteFiles)
        // Afterwards multi-select ends and the confirm flag is hidden.
        isMultiSelectActiveDelegate.value = false
        selectedTaskIdsDelegate.value = emptySet()
        showBatchDeleteConfirmDelegate.value = false
    }
}
