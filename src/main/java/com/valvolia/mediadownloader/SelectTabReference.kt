/*
 * Acts as a one-parameter function reference bound to the view model's selectTab, and forwards
 * each tab it receives to that method.
 */
package com.valvolia.mediadownloader

import kotlin.jvm.internal.FunctionReferenceImpl

private class SelectTabReference(
    private val viewModel: MediaDownloaderViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    MediaDownloaderViewModel::class.java,
    "selectTab",
    "selectTab(Lcom/valvolia/mediadownloader/AppTab;)V",
    0
),
    (AppTab) -> Any? {
    override fun invoke(tab: AppTab) {
        viewModel.selectTab(tab)
    }
}
