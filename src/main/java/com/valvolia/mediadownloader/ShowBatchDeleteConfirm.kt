/*
 * Opens the batch delete confirmation; DeleteBatchConfirm or DismissBatchDeleteConfirm later
 * clears the same flag.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class ShowBatchDeleteConfirm(
    private val showBatchDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBatchDeleteConfirm.value = true
    }
}
