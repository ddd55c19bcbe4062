/*
 * Two Robolectric test classes for playback. PlayerTest seeds HistoryStore and opens a task from
 * History. It pauses, seeks, changes speed, toggles full screen and closes the player, then checks
 * that the saved position is used on reopening. Finally it opens a task whose file was never
 * written. PlayerProgressRulesTest calls persistPlaybackProgress and SeekAction directly with
 * plain state holders and records every onProgress call in saved. The top-level advance moves the
 * main looper's clock, which SystemClock.elapsedRealtime follows under Robolectric; that lets the
 * five-second rule be tested exactly.
 */
package com.valvolia.mediadownloader

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

private val app get() = ApplicationProvider.getApplicationContext<Application>()

private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Matches nodes that carry range info; progress reads the first such node's range and current
    // value.
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)

    /** Lets the player's threads and the fake clock move until the condition holds. */
    private fun until(condition: () -> Boolean) {
        // At most 400 rounds, each giving 10 ms of looper time and 5 ms of real time to the
        // player's threads.
        repeat(400) {
            rule.waitForIdle()
            if (condition()) return
            advance(10)
            Thread.sleep(5)
        }
        throw AssertionError("condition not reached")
    }

    private fun shown(text: String) =
        rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    private fun progress() =
        rule.onAllNodes(slider).fetchSemanticsNodes().firstOrNull()?.config?.get(SemanticsProperties.ProgressBarRangeInfo)

    /** Home lists the newest tasks too, in its tab left of History: only the shown tab counts. */
    private val inShownTab = SemanticsMatcher("in the shown tab") { it.positionInRoot.x >= 0f }

    /** Taps the task's row in History, as a user opens it. */
    private fun open(title: String) = rule.onNode(hasText(title) and inShownTab).performClick()

    @Test
    fun playsSeeksClosesAndResumesWhereItWasLeft() {
        // 1 s of silent 8 kHz mono 16-bit PCM.
        val wav = File(app.filesDir, "tone.wav")
        // 8000 samples per second × 2 bytes × 1 channel makes 16000 data bytes for one second.
        val data = 16000
        wav.writeBytes(
            ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(data).array(),
        )
        val task = DownloadTask("t1", "测试音频", "https://example.com/a.wav", wav.path, DownloadStatus.Completed)
        // gone.wav is never written, so this task's file path leads nowhere.
        val missing = DownloadTask("t2", "丢失的文件", "https://example.com/b.wav", File(app.filesDir, "gone.wav").path, DownloadStatus.Completed)
        HistoryStore(app).save(listOf(task, missing))
        // 2500 ms lets the activity's view model finish its start-up delay and load the two saved
        // tasks.
        advance(2500)
        rule.onNodeWithText("历史").performClick()

        open("测试音频")
        until { shown("暂停") }
        // The title must appear beside the close button, which places it in the player's header.
        rule.onNode(hasText("测试音频") and hasAnySibling(hasContentDescription("关闭"))).assertExists()
        rule.onNodeWithContentDescription("暂停").performClick()
        until { shown("播放") }
        // The slider is in milliseconds, so 500 seeks to half of the one-second file.
        rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(500f) }
        rule.onNodeWithText("1.0x").performClick()
        rule.onNodeWithText("1.5x").performClick()
        rule.onNodeWithText("1.5x").assertExists()
        rule.onNodeWithContentDescription("全屏").performClick()
        rule.onNodeWithContentDescription("退出全屏").assertExists()
        rule.onNodeWithContentDescription("关闭").performClick()
        until { !shown("关闭") }
        // Closing must have saved the paused-and-seeked position, 500 ms, into the store.
        assertEquals(500L, HistoryStore(app).load().first { it.id == "t1" }.playbackPositionMs)

        open("测试音频")
        // Once the duration is known the slider stands where playback resumed.
        until { progress()?.range?.endInclusive == 1000f }
        // The check allows 60 ms either way, because playback may move a little before it is read.
        assertEquals(500f, progress()!!.current, 60f)
        rule.onNodeWithContentDescription("关闭").performClick()
        until { !shown("关闭") }

        // A missing file ends in the player's error text, not a spinner.
        open("丢失的文件")
        // The absent file must end in the player's error text, rather than loading forever.
        until { shown("Source error") }
    }
}

@RunWith(RobolectricTestRunner::class)
class PlayerProgressRulesTest {
    private val saved = mutableListOf<Triple<String, Long, Long>>()
    private val onProgress: (String, Long, Long) -> Unit = { id, position, duration -> saved += Triple(id, position, duration) }
    private val task = DownloadTask("t", "t", "u")

    @Test
    fun timedSavesWaitFiveSecondsAndForcedOnesDoNot() {
        val player = ExoPlayer.Builder(app).build()
        val duration = mutableLongStateOf(1000L)
        // lastSave starts 10 s in the past, so the first timed save is already due.
        val lastSave = mutableLongStateOf(SystemClock.elapsedRealtime() - 10000L)
        persistPlaybackProgress(null, onProgress, task, duration, lastSave, force = true)
        persistPlaybackProgress(player, onProgress, task, duration, lastSave, force = false)
        persistPlaybackProgress(player, onProgress, task, duration, lastSave, force = false)
        // The forced call with a null player saves nothing. The first timed call saves position 0
        // of 1000, and the second timed call, right after it, does not.
        assertEquals(listOf(Triple("t", 0L, 1000L)), saved)
        // A forced save ignores the five-second wait and also restarts the count from this moment.
        persistPlaybackProgress(player, onProgress, task, duration, lastSave, force = true)
        assertEquals(2, saved.size)
        advance(4999)
        // 4999 ms after the forced save is still too soon; one more millisecond reaches 5000 and
        // allows the save.
        persistPlaybackProgress(player, onProgress, task, duration, lastSave, force = false)
        assertEquals(2, saved.size)
        advance(1)
        persistPlaybackProgress(player, onProgress, task, duration, lastSave, force = false)
        assertEquals(3, saved.size)
        player.release()
    }

    @Test
    fun seekIsClampedToTheKnownDuration() {
        val duration = mutableLongStateOf(60000L)
        val position = mutableLongStateOf(0L)
        val seeking = mutableStateOf(true)
        // No player is passed, so only the state holders and onProgress show the effect of each
        // seek.
        val seek = SeekAction(null, onProgress, task, duration, position, mutableLongStateOf(0L), seeking, mutableStateOf(false))
        // -300 is clamped to 0 and 70000 to the 60000 duration, and each seek is saved.
        seek(-300L)
        seek(70000L)
        assertEquals(60000L, position.longValue)
        duration.longValue = 0L
        seek(5000L)
        assertEquals(listOf(Triple("t", 0L, 60000L), Triple("t", 60000L, 60000L), Triple("t", 1L, 0L)), saved)
        // The seeking flag, true at the start, must be false after the seeks.
        assertEquals(false, seeking.value)
    }
}
