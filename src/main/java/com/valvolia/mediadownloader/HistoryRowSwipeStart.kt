package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class HistoryRowSwipeStart(
    private val onStartDeleteDrag: () -> Unit,
    private val targetOffsetPx: MutableState<Float>,
    private val dragDistancePx: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onStartDeleteDrag()
        // Resumes from the row's current position: the offset is negative, so the distance starts
        // positive.
        dragDistancePx.value = -targetOffsetPx.value
    }
}
