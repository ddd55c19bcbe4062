package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class ShowBatchDeleteConfirm(
    private val showBatchDeleteConfirmDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only raises the confirm flag; deletion happens in DeleteBatchConfirm.
     */
    override fun invoke() {
        showBatchDeleteConfirmDelegate.value = true
    }
}
