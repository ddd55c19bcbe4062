/*
 * Tests media capture from a web page and the URL helpers it depends on. The first test runs a
 * local HTTP server and pastes its /watch page into the main screen. It feeds fake intercepted
 * requests to the capture activity's WebViewClient, picks the second candidate and hands the
 * result back. It then runs DownloadService until history shows a completed download. The
 * remaining tests call the URL classifiers, the user-agent rewrite and candidate selection
 * directly.
 */
package com.valvolia.mediadownloader

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebCaptureTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Port 0 lets the system pick a free port, read back at 359. The server starts when the test
     * instance is built and is stopped in tearDown.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/watch") "<html><body><p>no media</p></body></html>".toByteArray() else ByteArray(2_000)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        composeRule.waitForIdle()
    }

    /**
     * Polls for up to 10 s of real time, idling the looper between tries, and returns the first
     * non-null value; otherwise it throws AssertionError.
     */
    private fun <T> waitFor(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            value()?.let { return it }
            Thread.sleep(20)
            idle()
        }
        throw AssertionError("timed out")
    }

    /**
     * Only the URL varies; each request claims to be a GET from a subframe with no headers,
     * redirect or gesture.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Depth-first search for the first WebView in the view tree.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

    /**
     * Looks for a selected node beside a node showing this URL. The unmerged tree keeps the
     * selection marker and the URL text as separate siblings.
     */
    private fun assertChosen(url: String) =
        composeRule.onNode(isSelected() and hasAnySibling(hasText(url)), useUnmergedTree = true).assertExists()

    @Test
    fun mediaCapturedOnAPageIsDownloadedWithThePageAsReferer() {
        val main = composeRule.activity
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500))
        val base = "http://127.0.0.1:${server.address.port}"
        val page = "$base/watch"
        composeRule.onNodeWithText("粘贴视频链接").performTextInput(page)
        composeRule.onNodeWithText("解析链接").performClick()
        // Parsing this page ends with the capture activity launched for a result; waitFor covers
        // the delay before that launch.
        val launched = waitFor { shadowOf(main).nextStartedActivityForResult }

        // Robolectric only records the launch, so the capture activity is built here from the
        // recorded intent.
        val capture = Robolectric.buildActivity(WebCaptureActivity::class.java, launched.intent).setup().get()
        idle()
        // Nothing found yet: confirming starts nothing.
        composeRule.onNodeWithText("下载所选视频").performClick()
        assertFalse(capture.isFinishing)

        val webView = capture.window.decorView.findWebView()!!
        val client = shadowOf(webView).webViewClient
        val first = "$base/media/first.mp4"
        val second = "$base/media/second.webm"
        // Of these four requests, only the .mp4 and .webm URLs count as media, hence "已发现 2 个视频".
        listOf(first, "$base/poster.jpg", "$base/player.js", second).forEach { client.shouldInterceptRequest(webView, request(it)) }
        client.onPageFinished(webView, page)
        idle()
        composeRule.onNodeWithText("已发现 2 个视频").assertExists()
        // The first candidate found is chosen without any click.
        assertChosen(first)

        composeRule.onNodeWithText(second).performClick()
        assertChosen(second)
        composeRule.onNodeWithText("下载所选视频").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(capture).resultCode)

        // Hands the capture result back to the main activity's pending request.
        shadowOf(main).receiveResult(launched.intent, Activity.RESULT_OK, shadowOf(capture).resultIntent)
        val start = shadowOf(main.application).nextStartedService
        // The chosen media URL travels to the service as its format selector.
        assertEquals(second, start.getStringExtra(DownloadServiceContract.EXTRA_FORMAT_SELECTOR))
        val viewModel = ViewModelProvider(main)[MediaDownloaderViewModel::class.java]
        assertEquals(page, viewModel.appSettings.storedRefererForUrl(second))
        // The recorded start is not run by Robolectric, so the service is built and given the
        // start command directly.
        Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1)
        // Waits until a download from the local server is recorded as completed in the view
        // model's history.
        waitFor { viewModel.uiState.value.history.firstOrNull { it.status == DownloadStatus.Completed } }
    }

    @Test
    fun playableMediaRequests() {
        // Media is recognized by a .mp4 or .m3u8 path, even with a query after it, or by a
        // mime_type=video_mp4 query value; images, scripts and page URLs are not.
        assertTrue("https://c.io/v/clip.mp4?sig=1".isLikelyPlayableMediaRequest())
        assertTrue("https://c.io/live/index.m3u8".isLikelyPlayableMediaRequest())
        assertTrue("https://v26.douyinvod.com/play/?mime_type=video_mp4".isLikelyPlayableMediaRequest())
        assertFalse("https://c.io/img/poster.jpg".isLikelyPlayableMediaRequest())
        assertFalse("https://c.io/player.js".isLikelyPlayableMediaRequest())
        assertFalse("https://example.com/watch?v=1".isLikelyPlayableMediaRequest())
    }

    @Test
    fun douyinLinksAndAppDeepLinks() {
        assertTrue("https://www.douyin.com/video/1".isDouyinUrl())
        assertTrue("https://v.douyin.com/abc/".isDouyinUrl())
        assertTrue("https://www.iesdouyin.com/share/video/1".isDouyinUrl())
        // notdouyin.com is rejected, so the check is not a plain "ends with douyin.com" test.
        assertFalse("https://notdouyin.com/video/1".isDouyinUrl())
        assertTrue("snssdk1128://aweme/detail/1".isDouyinAppDeepLink())
        // A deep link counts both with the snssdk1128 scheme itself and as an intent: URI that
        // names that scheme.
        assertTrue("intent://aweme/detail/1#Intent;scheme=snssdk1128;end".isDouyinAppDeepLink())
        assertFalse("https://www.douyin.com/video/1".isDouyinAppDeepLink())
    }

    @Test
    fun threadsAndPornhubLikeLinks() {
        assertTrue("https://www.threads.net/@a/post/1".isThreadsUrl())
        assertTrue("https://threads.com/@a/post/1".isThreadsUrl())
        assertTrue("https://www.pornhub.com/view_video.php?viewkey=1".isPornhubLikeUrl())
        assertTrue("https://youporn.com/watch/1".isPornhubLikeUrl())
        // Matching is by host: a path that contains "threads" or "pornhub" does not match.
        assertFalse("https://example.com/threads/1".isThreadsUrl())
        assertFalse("https://example.com/pornhub.mp4".isPornhubLikeUrl())
    }

    @Test
    fun browserLikeUserAgentDropsTheWebViewMarkers() {
        val webView = "Mozilla/5.0 (Linux; Android 14; wv) AppleWebKit/537.36 Version/4.0 Chrome/120.0 Mobile Safari/537.36"
        // The "; wv" token and "Version/4.0 " are removed; the rest of the string is kept
        // unchanged.
        assertEquals("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36", webView.browserLikeUserAgent())
    }

    @Test
    fun firstCandidateStaysChosenUntilOneIsPickedByHand() {
        val task = DownloadTask("t", "t", "https://example.com/p")
        val urls = mutableStateOf(emptyList<String>())
        val manual = mutableStateOf(false)
        val selected = mutableStateOf<String?>(null)
        // Wraps addMediaCandidate with a fixed task and the source "network"; allow = false means
        // the URL is not added.
        fun add(url: String, allow: Boolean = true) = addMediaCandidate(allow, task, urls, manual, selected, url, "network")
        add("https://a/1.mp4")
        add("https://a/2.mp4")
        add("https://a/1.mp4")
        add("https://a/3.mp4", allow = false)
        // The duplicate of 1.mp4 and the disallowed 3.mp4 are both skipped.
        assertEquals(listOf("https://a/1.mp4", "https://a/2.mp4"), urls.value)
        assertEquals("https://a/1.mp4", selected.value)
        // After a pick by hand through SelectMediaAction, later candidates no longer change the
        // selection.
        SelectMediaAction("https://a/2.mp4", manual, selected)()
        add("https://a/4.mp4")
        assertEquals("https://a/2.mp4", selected.value)
    }
}
