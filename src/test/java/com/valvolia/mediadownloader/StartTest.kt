/*
 * After the start-up delay, checks that the home page shows the link field. It then taps the
 * bottom-bar tabs 历史, 设置 and 下载 in turn, and confirms each switch by a text found only on that
 * page.
 */
package com.valvolia.mediadownloader

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsHomeAndTheBottomBarSwitchesPages() {
        // Advances the looper past the start-up delays, then lets Compose finish any resulting
        // recomposition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        rule.waitForIdle()
        rule.onNodeWithText("粘贴视频链接").assertIsDisplayed()

        rule.onNodeWithText("历史").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("暂无下载记录").assertIsDisplayed()

        rule.onNodeWithText("设置").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("存储位置").assertIsDisplayed()

        rule.onNodeWithText("下载").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("粘贴视频链接").assertIsDisplayed()
    }
}
