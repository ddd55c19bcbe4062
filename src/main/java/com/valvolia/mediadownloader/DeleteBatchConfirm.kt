/*
 * Confirming a batch delete deletes the selected tasks, optionally with their files, then leaves
 * multi-select, empties the selection and closes the dialog.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class DeleteBatchConfirm(
    private val viewModel: MediaDownloaderViewModel,
    private val selectedTaskIds: MutableState<Set<String>>,
    private val isMultiSelectActive: MutableState<Boolean>,
    private val showBatchDeleteConfirm: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(deleteFiles: Boolean) {
        // This must run before the selection is cleared, or an empty set would be deleted.
        viewModel.deleteTasks(selectedTaskIds.value, deleteFiles)
        isMultiSelectActive.value = false
        selectedTaskIds.value = emptySet()
        showBatchDeleteConfirm.value = false
    }
}
