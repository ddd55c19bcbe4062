package com.valvolia.mediadownloader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// SKELETON: helper-5 replaces this file.

@Composable
internal fun ShareBottomSheetOverlay(
    task: DownloadTask,
    targets: List<ShareTarget>,
    isLoadingTargets: Boolean,
    onDismiss: () -> Unit,
    onApkShareTargetSelected: (ShareTarget) -> Unit,
    onLocalActionSelected: (ShareLocalAction) -> Unit,
) {
}

internal fun readSheetHeightPx(state: State<Float>): Float = state.value
internal fun setSheetHeightPx(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readSheetDragDistancePx(state: State<Float>): Float = state.value
internal fun setSheetDragDistancePx(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readSheetTargetOffsetPx(state: State<Float>): Float = state.value
internal fun setSheetTargetOffsetPx(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readSheetOffsetPx(state: State<Float>): Float = state.value
