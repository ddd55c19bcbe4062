package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class HistoryRowSwipeStart(
    private val onStartDeleteDrag: () -> Unit,
    private val snapThresholdPx: Float,
    private val targetOffsetPx: MutableState<Float>,
    private val dragDistancePx: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onStartDeleteDrag()
        // Resumes from the row's current position: the distance is the one whose resisted offset
        // (as HistoryRowSwipeDrag computes it) is the row's current, negated offset.
        val shownPx = -targetOffsetPx.value
        dragDistancePx.value = if (shownPx <= snapThresholdPx * 0.36f) {
            shownPx / 0.36f
        } else {
            snapThresholdPx + (shownPx - snapThresholdPx * 0.36f) / 1.42f
        }
    }
}
