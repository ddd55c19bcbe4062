/*
 * Settles the row when a swipe is cancelled, snapping it fully open or shut and keeping drag
 * distance and offset consistent.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class HistoryRowSwipeCancel(
    private val snapThresholdPx: Float,
    private val deleteWidthPx: Float,
    private val onRevealDelete: () -> Unit,
    private val onCloseDelete: () -> Unit,
    private val dragDistancePx: MutableState<Float>,
    private val targetOffsetPx: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        // A distance exactly at the threshold still opens the row.
        if (dragDistancePx.value >= snapThresholdPx) {
            targetOffsetPx.value = -deleteWidthPx
            dragDistancePx.value = deleteWidthPx
            onRevealDelete()
        } else {
            targetOffsetPx.value = 0f
            dragDistancePx.value = 0f
            onCloseDelete()
        }
    }
}
