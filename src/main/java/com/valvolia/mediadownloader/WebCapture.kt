package com.valvolia.mediadownloader

import android.content.Context
import android.content.Intent
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

// SKELETON: helper-6 replaces this file.

/**
 * The in-app browser: media capture for a task (allowMediaCapture) or a website login.
 */
class WebCaptureActivity : ComponentActivity() {
    companion object {
        const val EXTRA_ALLOW_MEDIA_CAPTURE = "allow_media_capture"
        const val EXTRA_MEDIA_URL = "media_url"
        const val EXTRA_PAGE_URL = "page_url"
        const val EXTRA_COOKIE = "cookie"

        fun intent(context: Context, task: DownloadTask, allowMediaCapture: Boolean): Intent =
            Intent(context, WebCaptureActivity::class.java)
                .putExtra(DownloadServiceContract.EXTRA_TASK_ID, task.id)
                .putExtra(DownloadServiceContract.EXTRA_TITLE, task.title)
                .putExtra(DownloadServiceContract.EXTRA_URL, task.sourceUrl)
                .putExtra(EXTRA_ALLOW_MEDIA_CAPTURE, allowMediaCapture)
    }
}

internal class WebCaptureChromeClient(private val capturedPageTitle: MutableState<String>) : WebChromeClient()

internal fun addMediaCandidate(
    allowMediaCapture: Boolean,
    task: DownloadTask,
    capturedMediaUrls: MutableState<List<String>>,
    manuallySelectedMedia: MutableState<Boolean>,
    selectedMediaUrl: MutableState<String?>,
    url: String,
    source: String,
) {
}

internal fun WebView.collectDomVideoCandidates(callback: (String) -> Unit) {
}

internal fun WebView.requestDouyinVideoPlaybackAndCollect(callback: (String) -> Unit) {
}

internal class OverrideDomCandidateCallback(
    private val allowMediaCapture: Boolean,
    private val task: DownloadTask,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) = Unit
}

internal class OverridePlaybackCallback(
    private val allowMediaCapture: Boolean,
    private val task: DownloadTask,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) = Unit
}

internal class PageFinishedDomCallback(
    private val allowMediaCapture: Boolean,
    private val task: DownloadTask,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) = Unit
}

internal class PageFinishedPlaybackCallback(
    private val allowMediaCapture: Boolean,
    private val task: DownloadTask,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) = Unit
}
