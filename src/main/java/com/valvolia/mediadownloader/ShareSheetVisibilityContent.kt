/*
 * Supplies the content lambda that draws the share bottom sheet for one task, taking the target
 * list and loading flag from the current UI state. Choosing an app target or a local action routes
 * to the view model. App targets call shareToTarget, and local actions map to export, system share
 * or external open.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ShareSheetVisibilityContent(
    private val shareTask: DownloadTask?,
    private val viewModel: MediaDownloaderViewModel,
    private val uiState: State<MediaDownloaderUiState>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // A null task composes nothing; the task is fixed when this object is built, not read from
        // state.
        val task = shareTask ?: return
        ShareBottomSheetOverlay(
            task = task,
            targets = readMediaDownloaderUiState(uiState).shareTargets,
            isLoadingTargets = readMediaDownloaderUiState(uiState).isLoadingShareTargets,
            onDismiss = { viewModel.dismissShareMenu() },
            onApkShareTargetSelected = { target ->
                viewModel.dismissShareMenu()
                viewModel.shareToTarget(task, target)
            },
            onLocalActionSelected = { action ->
                viewModel.dismissShareMenu()
                when (action) {
                    // The menu is dismissed before every action runs.
                    ShareLocalAction.SaveToGallery -> viewModel.exportTask(task)
                    ShareLocalAction.SystemShare -> viewModel.shareTask(task)
                    ShareLocalAction.OpenExternally -> viewModel.openTaskExternally(task)
                }
            },
        )
    }
}
