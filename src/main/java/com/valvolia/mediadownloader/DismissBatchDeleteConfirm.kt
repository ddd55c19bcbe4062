package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

private class DismissBatchDeleteConfirm(
    private val showBatchDeleteConfirmDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Hides the confirm flag only; the selection and multi-select mode stay as they are.
        showBatchDeleteConfirmDelegate.value = false
    }
}
