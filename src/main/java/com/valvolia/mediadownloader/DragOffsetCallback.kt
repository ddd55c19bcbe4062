/*
 * Seeds the drag distance from the current target offset when a drag starts, so dragging resumes
 * from the sheet's position; the touch offset is ignored.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragOffsetCallback(
    private val sheetTargetOffsetPx: MutableState<Float>,
    private val sheetDragDistancePx: MutableState<Float>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        setSheetDragDistancePx(sheetDragDistancePx, readSheetTargetOffsetPx(sheetTargetOffsetPx))
    }
}
