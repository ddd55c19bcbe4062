/*
 * Runs MainActivity under Robolectric against a private HttpServer and uses the home screen as a
 * user would: paste text, tap parse, pick a format in the dialog, then start. The server answers
 * any path ending in .html with a page naming media, answers the paths in media with their bytes,
 * and returns 404 for everything else. setUp moves the main looper 3.5 s forward before any test
 * acts. The download service is never started by the system here: the test takes the recorded
 * start intent and runs DownloadService on it itself.
 */
package com.valvolia.mediadownloader

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadHomeTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The two files differ in size and in fill byte, so a length check alone tells which one was
     * downloaded.
     */
    private val media = mapOf("/a.mp4" to ByteArray(3_000) { 1 }, "/b.mp4" to ByteArray(5_000) { 2 })

    /**
     * Port 0 lets create bind a free port; base reads the port actually bound.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    /**
     * A getter, so every read asks the provider and gets the activity's own view model, the one
     * the screen observes.
     */
    private val viewModel get() = ViewModelProvider(composeRule.activity)[MediaDownloaderViewModel::class.java]

    @Before
    fun setUp() {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // four.html offers two more formats than page.html.
            val more = if (path == "/four.html") "<video src=\"$base/c.mp4\"></video><video src=\"$base/d.mp4\"></video>" else ""
            // Both pages name a.mp4 through a video src and b.mp4 through a source tag, so
            // page.html yields two options and four.html yields four.
            val page = "<html><head><title>Two clips</title></head><body>$more" +
                "<video src=\"$base/a.mp4\"></video>" +
                "<video controls><source src=\"$base/b.mp4\" type=\"video/mp4\"></video></body></html>"
            val isPage = path.endsWith(".html")
            val body = if (isPage) page.toByteArray() else media[path]
            exchange.responseHeaders.add("Content-Type", if (isPage) "text/html; charset=utf-8" else "video/mp4")
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        // The view model loads the history and the engine version after its start-up delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_500))
        composeRule.waitForIdle()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // The deadline is in wall-clock time because resolving and downloading run on real
        // threads, not on the fake looper clock.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            // Fake looper time lets posted main-thread work run, and the real sleep gives the
            // background threads time to move.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            composeRule.waitForIdle()
        }
    }

    private fun shown(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pageLinkIsResolvedPickedDownloadedAndKeptInHistory() {
        // Words come before the link in the pasted text, so the link has to be found inside free
        // text.
        composeRule.onNodeWithText("粘贴视频链接").performTextInput("看看 $base/page.html")
        composeRule.onNodeWithText("解析链接").performClick()
        waitUntil("the format sheet") { shown("选择下载格式") }

        val options = viewModel.uiState.value.activeTask!!.formatOptions
        assertEquals(2, options.size)
        // Selectable nodes inside a dialog are the format sheet's radio buttons; radios[1] picks
        // the second option.
        val radios = composeRule.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))
        radios.assertCountEquals(2)
        radios[1].performClick()
        composeRule.onNodeWithText("开始下载").performClick()

        // nextStartedService returns the intent that Robolectric recorded instead of starting the
        // service.
        val start = shadowOf(composeRule.activity.application).nextStartedService
        assertEquals(DownloadServiceContract.ACTION_START, start.action)
        assertEquals(options[1].selector, start.getStringExtra(DownloadServiceContract.EXTRA_FORMAT_SELECTOR))
        // Builds the service with the recorded intent and delivers it as start id 1 with no flags.
        Robolectric.buildService(DownloadService::class.java, start).create().startCommand(0, 1)
        waitUntil("the task to complete") { shown("已完成") }

        val task = viewModel.uiState.value.history.first()
        assertEquals(DownloadStatus.Completed, task.status)
        val file = File(task.filePath)
        assertTrue("file kept: ${task.filePath}", file.isFile && file.path.startsWith(composeRule.activity.filesDir.path))
        // The selector is the chosen media URL, so its path keys media and gives the size the kept
        // file must have.
        assertEquals(media.getValue(URI(options[1].selector).path).size.toLong(), file.length())
    }

    /** Robolectric's default window, 320×470 dp, is a short one: the option list gives way to the button. */
    @Test
    fun shortWindowKeepsTheStartButtonBelowFourFormats() {
        // c.mp4 and d.mp4 are not in media, so they would 404; this test checks only that the
        // start intent is sent.
        composeRule.onNodeWithText("粘贴视频链接").performTextInput("$base/four.html")
        composeRule.onNodeWithText("解析链接").performClick()
        waitUntil("the format sheet") { shown("选择下载格式") }
        assertEquals(4, viewModel.uiState.value.activeTask!!.formatOptions.size)
        // assertIsDisplayed fails if the four options push the button out of the short window.
        composeRule.onNodeWithText("开始下载").assertIsDisplayed().performClick()
        assertEquals(DownloadServiceContract.ACTION_START, shadowOf(composeRule.activity.application).nextStartedService?.action)
    }

    @Test
    fun textWithoutLinkGivesErrorNoticeAndNoTask() {
        // With auto-advance off, exactly 500 ms of Compose time pass before the notice is checked.
        composeRule.mainClock.autoAdvance = false
        composeRule.onNodeWithText("粘贴视频链接").performTextInput("这不是链接")
        composeRule.onNodeWithText("解析链接").performClick()
        composeRule.mainClock.advanceTimeBy(500)

        composeRule.onNodeWithText("请输入有效的链接").assertExists()
        assertNull(viewModel.uiState.value.activeTask)
        // A rejected input must neither create a task nor start the service.
        assertNull(shadowOf(composeRule.activity.application).nextStartedService)
    }
}
