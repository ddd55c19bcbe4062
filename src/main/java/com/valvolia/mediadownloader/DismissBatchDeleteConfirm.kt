/*
 * Closes the batch delete confirmation without deleting anything or changing the selection.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class DismissBatchDeleteConfirm(
    private val showBatchDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBatchDeleteConfirm.value = false
    }
}
