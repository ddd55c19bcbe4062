/*
 * Applies one vertical drag step to the share sheet. It adds the step to the drag distance, clamps
 * the sum between zero and the measured sheet height, and copies the result into the target
 * offset.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragAmountCallback(
    private val sheetHeightPx: MutableState<Float>,
    private val sheetDragDistancePx: MutableState<Float>,
    private val sheetTargetOffsetPx: MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dragAmount: Float,
    ) {
        // The floor of 1 keeps the clamp range valid while the sheet height is still 0.
        val maxOffset = readSheetHeightPx(sheetHeightPx).coerceAtLeast(1f)
        setSheetDragDistancePx(
            sheetDragDistancePx,
            (readSheetDragDistancePx(sheetDragDistancePx) + dragAmount).coerceIn(0f, maxOffset),
        )
        setSheetTargetOffsetPx(sheetTargetOffsetPx, readSheetDragDistancePx(sheetDragDistancePx))
    }
}
