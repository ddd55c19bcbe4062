/*
 * Calls the confirm callback with the delete-files flag as read at invoke time, not construction.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class BatchDeleteConfirmAction(
    private val onConfirm: (Boolean) -> Unit,
    private val deleteFilesState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = onConfirm(deleteFilesState.value)
}
