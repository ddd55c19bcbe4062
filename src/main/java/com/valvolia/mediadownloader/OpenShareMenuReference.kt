package com.valvolia.mediadownloader

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards the task to the view model to open the share menu. Bound reference to openShareMenu on
 * one view model; the name and signature string must match that method.
 */
private class OpenShareMenuReference(private val viewModel: MediaDownloaderViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    MediaDownloaderViewModel::class.java,
    "openShareMenu",
    "openShareMenu(Lcom/valvolia/mediadownloader/DownloadTask;)V",
    0
),
    (DownloadTask) -> Any? {
    override fun invoke(task: DownloadTask) {
        viewModel.openShareMenu(task)
    }
}
