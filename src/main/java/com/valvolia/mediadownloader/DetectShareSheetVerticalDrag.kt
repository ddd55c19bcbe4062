/*
 * Wires vertical drag detection for the share sheet to three shared pixel states. A drag start
 * copies the current target offset into the drag distance, and each drag step moves both values
 * within the sheet height. Both drag end and drag cancel hand off to settleSheetDrag.
 */
package com.valvolia.mediadownloader

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectShareSheetVerticalDrag(
    settleSheetDrag: () -> Unit,
    sheetTargetOffsetPx: MutableState<Float>,
    sheetDragDistancePx: MutableState<Float>,
    sheetHeightPx: MutableState<Float>,
) {
    detectVerticalDragGestures(
        onDragStart = DragOffsetCallback(
            sheetTargetOffsetPx = sheetTargetOffsetPx,
            sheetDragDistancePx = sheetDragDistancePx,
        ),
        onDragEnd = settleSheetDrag,
        onDragCancel = settleSheetDrag,
        onVerticalDrag = DragAmountCallback(
            sheetHeightPx = sheetHeightPx,
            sheetDragDistancePx = sheetDragDistancePx,
            sheetTargetOffsetPx = sheetTargetOffsetPx,
        ),
    )
}
