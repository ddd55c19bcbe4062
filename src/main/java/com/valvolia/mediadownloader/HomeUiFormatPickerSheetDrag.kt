/*
 * Lets a bottom sheet be dragged down and decides on release whether it closes or springs back.
 * Drag start copies the stored distance into the target offset, each move updates both together,
 * and release or cancel sets the final target; the caller owns all four states.
 */
package com.valvolia.mediadownloader

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * If sheetHeightPx is not positive, 1200 px is used as the height, and offsets are clamped to
 * 0..height.
 */
internal suspend fun PointerInputScope.formatPickerSheetDrag(
    sheetTargetOffsetPx: MutableState<Float>,
    sheetDragDistancePx: MutableState<Float>,
    sheetHeightPx: MutableState<Float>,
    animateSheet: MutableState<Boolean>
) {
    detectVerticalDragGestures(
        onDragStart = {
            sheetTargetOffsetPx.value = sheetDragDistancePx.value
        },
        onVerticalDrag = { change, dragAmount ->
            val maxHeight = sheetHeightPx.value.takeIf { it > 0f } ?: 1_200f
            val nextOffset = (sheetTargetOffsetPx.value + dragAmount)
                .coerceIn(0f, maxHeight)
            sheetTargetOffsetPx.value = nextOffset
            sheetDragDistancePx.value = nextOffset
            change.consume()
        },
        onDragEnd = {
            val maxHeight = sheetHeightPx.value.takeIf { it > 0f } ?: 1_200f
            val shouldDismiss =
                sheetTargetOffsetPx.value > maxHeight * 0.25f
            animateSheet.value = false
            sheetTargetOffsetPx.value = if (shouldDismiss) {
                // Past a quarter of the height the sheet closes: on a 1200 px sheet, 301 px
                // targets 1200, while 300 px returns to 0.
                maxHeight
            } else {
                0f
            }
            if (!shouldDismiss) {
                // Only a snap-back zeroes the drag distance; a dismiss keeps the last offset.
                sheetDragDistancePx.value = 0f
            }
        },
        onDragCancel = {
            val maxHeight = sheetHeightPx.value.takeIf { it > 0f } ?: 1_200f
            val shouldDismiss =
                sheetTargetOffsetPx.value > maxHeight * 0.25f
            animateSheet.value = false
            sheetTargetOffsetPx.value = if (shouldDismiss) {
                // Cancel applies the same quarter-height rule as a normal release.
                maxHeight
            } else {
                0f
            }
            if (!shouldDismiss) {
                sheetDragDistancePx.value = 0f
            }
        }
    )
}
