/*
 * Updates a row's drag distance on each horizontal drag step and maps that distance to a resisted
 * on-screen offset.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class HistoryRowSwipeDrag(
    private val deleteWidthPx: Float,
    private val snapThresholdPx: Float,
    private val dragDistancePx: MutableState<Float>,
    private val targetOffsetPx: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Float
    ) {
        // Leftward steps are negative, so subtracting them grows the distance, which stays between
        // zero and the delete width.
        dragDistancePx.value = (dragDistancePx.value - dragAmount).coerceIn(0f, deleteWidthPx)
        // The row lags behind the finger up to the snap threshold, then catches up faster.
        val resistedOffset = if (dragDistancePx.value <= snapThresholdPx) {
            dragDistancePx.value * 0.36f
        } else {
            // Example: with a threshold of 100 and a distance of 150, the offset is 36 + 71 = 107.
            snapThresholdPx * 0.36f + (dragDistancePx.value - snapThresholdPx) * 1.42f
        }
        targetOffsetPx.value = -resistedOffset.coerceAtMost(deleteWidthPx)
    }
}
