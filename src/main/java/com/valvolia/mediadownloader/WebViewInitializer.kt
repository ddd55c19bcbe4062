/*
 * Reuses an existing WebView: if its URL is null or blank it loads task.sourceUrl, otherwise it
 * rescans the current page's DOM and passes each reported URL to addMediaCandidate tagged "dom",
 * still subject to allowMediaCapture.
 */
package com.valvolia.mediadownloader

import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class WebViewInitializer(
    private val task: DownloadTask,
    private val allowMediaCapture: Boolean,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>
) : (WebView) -> Unit {
    override fun invoke(webView: WebView) {
        if (webView.url.isNullOrBlank()) {
            webView.loadUrl(task.sourceUrl)
        } else {
            webView.collectDomVideoCandidates { url ->
                addMediaCandidate(allowMediaCapture, task, capturedMediaUrls, manuallySelectedMedia, selectedMediaUrl, url, "dom")
            }
        }
    }
}
