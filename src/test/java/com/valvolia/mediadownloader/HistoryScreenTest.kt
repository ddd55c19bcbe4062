/*
 * Checks the History tab and the view model's paging against tasks written straight into
 * HistoryStore, before the activity's view model loads them. seed writes n completed tasks and two
 * one-byte files, and idle advances the main looper, then waits for Compose. Rows are matched only
 * inside the visible tab, because Home's list of recent tasks stays composed beside History. The
 * first test covers paging, the header's source filter, swipe delete and select-all delete, then
 * reloads with a new view model. The second checks page sizes and hasMoreHistory directly.
 */
package com.valvolia.mediadownloader

import android.app.Application
import android.os.Looper
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    /** Home lists the newest tasks too, in its own tab beside this one: only the shown tab counts. */
    private val inShownTab = SemanticsMatcher("in the shown tab") {
        // A node in the visible tab has a width and lies between x 0 and the root's width; nodes
        // in the tab beside it fall outside that span.
        val bounds = it.boundsInRoot
        bounds.width > 0f && bounds.left >= 0f && bounds.right <= it.layoutInfo.coordinates.findRootCoordinates().size.width
    }

    private fun row(text: String) = rule.onNode(hasText(text) and inShownTab)

    /** n finished tasks t1..tn, newest first; every fifth is from Douyin; t1 and t2 have files. */
    private fun seed(n: Int): List<File> {
        val files = (1..2).map { File(app.filesDir, "v$it.mp4").apply { writeText("x") } }
        HistoryStore(app).save(
            (1..n).map { i ->
                DownloadTask(
                    id = "t$i",
                    title = "视频 %02d".format(i),
                    sourceUrl = if (i % 5 == 0) "https://www.douyin.com/video/$i" else "https://example.com/$i.mp4",
                    filePath = files.getOrNull(i - 1)?.path.orEmpty(),
                    status = DownloadStatus.Completed,
                    totalBytes = 1024,
                )
            },
        )
        return files
    }

    @Test
    fun historyPagesFiltersDeletesAndKeepsWhatIsLeft() {
        val files = seed(25)
        // 3500 ms covers the view model's start-up delays before it loads the history.
        idle(3500)
        rule.onNodeWithText("历史").performClick()
        // The tabs slide for 240 ms; Home's list stays beside it.
        idle(500)
        val model = ViewModelProvider(rule.activity)[MediaDownloaderViewModel::class.java]
        // A link that fails to resolve enters the history as its newest task, first on screen.
        val server = LocalServer()
        val failed = server.url("/missing.mp4")
        model.onUrlChange(failed)
        model.submitUrl()
        val deadline = System.currentTimeMillis() + 15_000
        // The loop ends quietly at the deadline; a failure then shows up in the row check below.
        while (model.uiState.value.history.first().status != DownloadStatus.Failed && System.currentTimeMillis() < deadline) idle(50)
        server.stop()
        idle(500)
        row(failed).assertIsDisplayed()
        // 26 tasks exist, but only the first page of 20 is loaded: the failed task and t1..t19.
        assertEquals(20, model.uiState.value.history.size)
        val list = rule.onNode(hasScrollToIndexAction() and inShownTab)
        // Index 0 is the sticky header, so index 20 is the last row of the first page.
        list.performScrollToIndex(20)
        idle()
        // With the header at index 0, the failed task at 1 and t1..t25 at 2..26, index 26 is 视频
        // 25, reachable only after the second page loads.
        list.performScrollToIndex(26)
        row("视频 25").assertExists()
        list.performScrollToIndex(0)

        // The open header pushes the first row down rather than covering it.
        rule.onNodeWithContentDescription("筛选").performClick()
        idle(500)
        val listTop = list.fetchSemanticsNode().boundsInRoot.top
        // The gap between the list's top and the first row must be at least 48 dp once the filter
        // header is open.
        assertTrue(row(failed).fetchSemanticsNode().boundsInRoot.top - listTop >= with(rule.density) { 48.dp.toPx() })
        // Only tasks whose source is the douyin.com URL pass this filter, so 视频 05 stays and 视频 01
        // goes; a second tap clears it.
        rule.onNodeWithText("抖音").performClick()
        row("视频 05").assertExists()
        row("视频 01").assertDoesNotExist()
        rule.onNodeWithText("抖音").performClick()
        row("视频 01").assertExists()

        // Swiping from the row's centre to its left edge reveals its delete action.
        row("视频 01").performTouchInput { swipeLeft(startX = centerX, endX = left) }
        row("删除").performClick()
        row("视频 01").assertDoesNotExist()
        // Deleting a single row also removes its file.
        assertFalse(files[0].exists())

        row("视频 02").performTouchInput { longClick() }
        rule.onNodeWithText("已选择 1 项").assertExists()
        // The filter reset the paging: the 20 shown rows are the failed task and t2..t20.
        rule.onNodeWithText("全选").performClick()
        rule.onNodeWithText("已选择 20 项").assertExists()
        row("删除").performClick()
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        row("视频 02").assertDoesNotExist()
        row("视频 21").assertExists()
        // After the bulk delete only t21 and later remain in view, and t2's file is expected to
        // stay on disk.
        assertTrue(files[1].exists())

        // A new view model reads the store again; only t21..t25, newest first, are expected, so
        // both deletes were saved.
        val restarted = MediaDownloaderViewModel(app)
        idle(3500)
        assertEquals((21..25).map { "t$it" }, restarted.uiState.value.history.map { it.id })
    }

    @Test
    fun pagingEndsAtTheLastTaskAndAFilterStartsAgainFromOnePage() {
        seed(40)
        val model = MediaDownloaderViewModel(app)
        idle(3500)
        fun shown() = model.uiState.value.let { it.history.size to it.hasMoreHistory }
        // 40 tasks load in pages of 20; hasMoreHistory turns false once all 40 are shown, and
        // another load changes nothing.
        assertEquals(20 to true, shown())
        model.loadMoreHistory()
        assertEquals(40 to false, shown())
        model.loadMoreHistory()
        assertEquals(40 to false, shown())
        model.setHistoryFilters(setOf("example.com"))
        // A filter restarts paging: 32 example.com tasks show as 20, then all 32. The eight 抖音
        // tasks fit in one page, so there is no more.
        assertEquals(20 to true, shown())
        model.loadMoreHistory()
        assertEquals(32 to false, shown())
        model.setHistoryFilters(setOf("抖音"))
        assertEquals(8 to false, shown())
    }
}
