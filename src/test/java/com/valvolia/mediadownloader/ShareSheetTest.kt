/*
 * Tests the share sheet for a finished download on a live MainActivity and its
 * MediaDownloaderViewModel. The first test seeds a real file, a history entry and a fake installed
 * app that accepts video shares. It then opens the sheet several ways and checks the intent each
 * action starts, the copy into the public Downloads folder, and the message for a missing file.
 * The second test drags the sheet by a short and a long distance and reads the view model to see
 * whether it stayed open.
 */
package com.valvolia.mediadownloader

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShareSheetTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls up to 200 times, idling the main looper and sleeping 20 ms between checks; if the
     * condition still fails, the final assertTrue fails the test.
     */
    private fun await(done: () -> Boolean) {
        repeat(200) { if (done()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(done())
    }

    @Test
    fun sharesFinishedFileToAppsAndLocalActions() {
        val app = rule.activity.application
        // A real file on disk, so share actions have content to hand out.
        val file = File(app.filesDir, "downloads/clip.mp4").apply { parentFile!!.mkdirs(); writeText("video") }
        // history.single() at 132 needs exactly this one entry to be in the view model once the
        // looper has been advanced.
        HistoryStore(app).save(listOf(DownloadTask("t1", "Clip", "https://example.com/v", file.path, DownloadStatus.Completed)))
        val chat = ComponentName("com.example.chat", "com.example.chat.Send")
        shadowOf(app.packageManager).apply {
            installPackage(PackageInfo().apply { packageName = chat.packageName })
            addActivityIfNotPresent(chat).nonLocalizedLabel = "Chat"
            addIntentFilterForActivity(chat, IntentFilter(Intent.ACTION_SEND, "video/*"))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        val vm = ViewModelProvider(rule.activity)[MediaDownloaderViewModel::class.java]
        val task = vm.uiState.value.history.single()
        // Opens the sheet (through the view model unless another opener is given) and waits until
        // share targets have loaded. It then clicks the labelled action and returns the next
        // started activity, or null if none was started.
        fun pick(shared: DownloadTask, label: String, open: () -> Unit = { vm.openShareMenu(shared) }): Intent? {
            open()
            await { !vm.uiState.value.isLoadingShareTargets }
            rule.onNodeWithText(label).performClick()
            return shadowOf(app).nextStartedActivity
        }
        // As the player's share button opens it.
        vm.openPlayer(task)
        // The shared file must go out as a content URI, not a file path.
        pick(task, "Chat") { rule.onNodeWithContentDescription("分享").performClick() }!!.run {
            assertEquals(Intent.ACTION_SEND to chat, action to component)
            assertEquals("content", getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.scheme)
        }
        pick(task, "保存到相册")
        // Waits until the copy lands in the public Downloads folder before checking the
        // confirmation text.
        await { File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.mp4").exists() }
        rule.onNodeWithText("已保存到系统下载目录：clip.mp4").assertExists()
        assertEquals(Intent.ACTION_CHOOSER, pick(task, "系统分享")!!.action)
        assertEquals(Intent.ACTION_VIEW, pick(task, "用其他应用打开")!!.action)
        // With an empty file path, nothing is started and an error message is shown instead.
        assertNull(pick(task.copy(filePath = ""), "系统分享"))
        rule.onNodeWithText("文件不存在，无法操作").assertExists()
    }

    @Test
    fun dragPastAQuarterDismissesAShorterOneSpringsBack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        val vm = ViewModelProvider(rule.activity)[MediaDownloaderViewModel::class.java]
        vm.openShareMenu(DownloadTask("t2", "Clip", "https://example.com/v"))
        await { !vm.uiState.value.isLoadingShareTargets }
        // A 40 px drag must leave shareTask set, so the sheet springs back.
        rule.onNodeWithText("Clip").performTouchInput { swipeDown(centerY, centerY + 40) }
        rule.waitForIdle()
        assertEquals("t2", vm.uiState.value.shareTask?.id)
        // A 400 px drag clears shareTask, which dismisses the sheet.
        rule.onNodeWithText("Clip").performTouchInput { swipeDown(centerY, centerY + 400) }
        rule.waitForIdle()
        assertNull(vm.uiState.value.shareTask)
    }
}
