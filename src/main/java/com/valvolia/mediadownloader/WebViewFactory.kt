/*
 * Builds the WebView for a download task and wires its callbacks into shared Compose state. Each
 * invoke creates a fresh WebView, enables scripting and storage, adjusts the browser profile for
 * some sources, installs a chrome client and a WebViewClient, then loads task.sourceUrl.
 * Media-like network requests, DOM scans after each page finish, and extra playback requests for
 * Douyin sources all report URLs through addMediaCandidate or the callback classes. Those share
 * capturedMediaUrls, manuallySelectedMedia and selectedMediaUrl, while pageStatus and currentUrl
 * track load progress and the last finished URL.
 */
package com.valvolia.mediadownloader

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

@SuppressLint("SetJavaScriptEnabled")
internal class WebViewFactory(
    private val task: DownloadTask,
    private val capturedPageTitle: MutableState<String>,
    private val pageStatus: MutableState<String?>,
    private val allowMediaCapture: Boolean,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>,
    private val currentUrl: MutableState<String>
) : (Context) -> WebView {
    override fun invoke(context: Context): WebView {
        // Cookies are accepted before the view exists so the first load can set them;
        // onPageFinished later flushes them to storage.
        CookieManager.getInstance().setAcceptCookie(true)
        return WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            // Media may start without a tap, so page playback can issue media requests that
            // shouldInterceptRequest sees.
            settings.mediaPlaybackRequiresUserGesture = false
            // Only these source kinds get browserLikeUserAgent's rewrite and mixed-content
            // compatibility; the log reports threads whenever isThreadsUrl matches, even if both
            // checks match.
            if (task.sourceUrl.isPornhubLikeUrl() || task.sourceUrl.isThreadsUrl()) {
                settings.userAgentString = settings.userAgentString.browserLikeUserAgent()
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                AppLogger.event(
                    "cookie",
                    "captureBrowserProfileApplied",
                    "platform" to if (task.sourceUrl.isThreadsUrl()) "threads" else "pornhub"
                )
            }
            // Third-party cookie acceptance is set per WebView instance, so it needs this view and
            // cannot move above its construction.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webChromeClient = WebCaptureChromeClient(capturedPageTitle)
            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    pageStatus.value = "正在加载页面"
                    AppLogger.event("cookie", "assistPageStarted", "url" to (url ?: ""))
                    super.onPageStarted(view, url, favicon)
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // A null request gives an empty URL, which fails the deep-link check and falls
                    // through to return false.
                    val url = request?.url?.toString().orEmpty()
                    // Keep Douyin inside the WebView: block the app deep link and collect media from the page instead.
                    if (task.sourceUrl.isDouyinUrl() && url.isDouyinAppDeepLink()) {
                        AppLogger.event("cookie", "blockDouyinAppDeepLink", "url" to url)
                        // The script work is posted to run after this callback returns, and both
                        // the DOM scan and the playback-and-collect step feed the same shared
                        // state through their own callbacks.
                        view?.post {
                            view.collectDomVideoCandidates(
                                OverrideDomCandidateCallback(
                                    allowMediaCapture = allowMediaCapture,
                                    task = task,
                                    capturedMediaUrls = capturedMediaUrls,
                                    manuallySelectedMedia = manuallySelectedMedia,
                                    selectedMediaUrl = selectedMediaUrl
                                )
                            )
                            view.requestDouyinVideoPlaybackAndCollect(
                                OverridePlaybackCallback(
                                    allowMediaCapture = allowMediaCapture,
                                    task = task,
                                    capturedMediaUrls = capturedMediaUrls,
                                    manuallySelectedMedia = manuallySelectedMedia,
                                    selectedMediaUrl = selectedMediaUrl
                                )
                            )
                        }
                        // Returning true cancels the deep-link navigation, so the current page
                        // stays loaded.
                        return true
                    }
                    return false
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    // This callback runs off the UI thread, so candidates are posted to the view
                    // before Compose state is touched; the request itself is passed through
                    // unchanged.
                    val url = request?.url?.toString().orEmpty()
                    // With allowMediaCapture false, nothing is collected here, even for URLs that
                    // look playable.
                    if (allowMediaCapture && url.isLikelyPlayableMediaRequest()) {
                        view?.post { addMediaCandidate(allowMediaCapture, task, capturedMediaUrls, manuallySelectedMedia, selectedMediaUrl, url, "network") }
                    }
                    return super.shouldInterceptRequest(view, request)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Subresource errors are ignored; only a main-frame failure replaces the
                    // status text and logs the error code and description.
                    if (request?.isForMainFrame == true) {
                        pageStatus.value = "页面加载失败，请关闭后重试"
                        AppLogger.warn(
                            "cookie",
                            "assistPageLoadFailed",
                            "url" to request.url.toString(),
                            "code" to error?.errorCode,
                            "description" to error?.description
                        )
                    }
                    super.onReceivedError(view, request, error)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // A null url keeps the previously recorded value.
                    currentUrl.value = url ?: currentUrl.value
                    // Clears onPageStarted's loading text; a main-frame failure set by
                    // onReceivedError stays on screen.
                    if (pageStatus.value == "正在加载页面") pageStatus.value = null
                    AppLogger.event("cookie", "assistPageFinished", "url" to currentUrl.value)
                    // Flushing after every finished page persists the session cookies the page
                    // just set.
                    CookieManager.getInstance().flush()
                    // The DOM scan repeats on every page finish, including later navigations
                    // within the same view.
                    if (view != null) {
                        view.collectDomVideoCandidates(
                            PageFinishedDomCallback(
                                allowMediaCapture = allowMediaCapture,
                                task = task,
                                capturedMediaUrls = capturedMediaUrls,
                                manuallySelectedMedia = manuallySelectedMedia,
                                selectedMediaUrl = selectedMediaUrl
                            )
                        )
                    }
                    // Douyin sources also go through requestDouyinVideoPlaybackAndCollect, and its
                    // results arrive at PageFinishedPlaybackCallback.
                    if (task.sourceUrl.isDouyinUrl() && view != null) {
                        view.requestDouyinVideoPlaybackAndCollect(
                            PageFinishedPlaybackCallback(
                                allowMediaCapture = allowMediaCapture,
                                task = task,
                                capturedMediaUrls = capturedMediaUrls,
                                manuallySelectedMedia = manuallySelectedMedia,
                                selectedMediaUrl = selectedMediaUrl
                            )
                        )
                    }
                }
            }
            // Loading comes last, so the settings and both clients are already in place for the
            // first request.
            loadUrl(task.sourceUrl)
        }
    }
}
