/*
 * Robolectric Compose tests of the settings screen and of AppSettings. The first test runs one
 * MainActivity through the whole flow in order: it opens and leaves each settings sub-page,
 * chooses a storage location, and drives the folder picker. It then logs in through
 * WebCaptureActivity's cookie result, logs out, and picks a format. Values saved through the UI
 * are read back from AppSettings instances, so they must outlive the screen that wrote them. The
 * second test calls AppSettings and the login-state refresh directly, with no clicks.
 */
package com.valvolia.mediadownloader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the node with this exact text and waits for Compose to settle, so the next lookup
     * sees the page the click opened.
     */
    private fun open(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }

    @Test
    fun subPagesStorageLoginsAndFormat() {
        // Advances the main looper 3.5 s so the start-up delays have passed before the first click
        // reaches the bottom bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        val activity = rule.activity
        // Kept for the asserts at the end; the assert at 44 builds a fresh instance, so a saved
        // choice must be visible to any AppSettings on the same activity.
        val settings = AppSettings(activity)
        val back = { activity.onBackPressedDispatcher.onBackPressed() }
        open("设置")
        // "引擎版本" appears only on the main settings list, so it vanishes while a sub-page is open
        // and returns after going back. Indices 0, 2 and 4 use the top bar's "返回" icon, and 1 and
        // 3 use the system back dispatcher, so both paths are covered.
        listOf("支持的网站", "网络设置", "格式偏好", "网站登录", "存储位置").forEachIndexed { i, page ->
            open(page)
            rule.onNodeWithText("引擎版本").assertDoesNotExist()
            if (i % 2 == 0) rule.onNodeWithContentDescription("返回").performClick() else back()
            rule.onNodeWithText("引擎版本").assertExists()
        }
        open("存储位置")
        open("系统下载目录")
        open("确定")
        assertEquals(StorageLocation.Downloads, AppSettings(activity).defaultStorageLocation)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies")
        // The picker runs twice: first cancelled, then confirmed with the same tree URI. Only the
        // state after both passes is asserted at 54.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            open("自定义保存目录")
            open("确定")
            // Pops the intent launched for a result and checks it is the system folder-tree picker
            // before the result is fed back to it.
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
            shadowOf(activity).receiveResult(picker, result, Intent().setData(tree))
            rule.waitForIdle()
        }
        assertEquals(StorageLocation.Custom to tree.toString(), settings.defaultStorageLocation to settings.customStorageUri)
        back()
        open("网站登录")
        // Several rows carry a "登录" button, so the first one is taken; its result returns the
        // cookie "sid=1" through EXTRA_COOKIE.
        rule.onAllNodesWithText("登录")[0].performClick()
        val browser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(WebCaptureActivity::class.java.name, browser.component!!.className)
        shadowOf(activity).receiveResult(browser, Activity.RESULT_OK, Intent().putExtra(WebCaptureActivity.EXTRA_COOKIE, "sid=1"))
        open("退出")
        // After "退出", the douyin.com row must read as logged out.
        rule.onNodeWithText("douyin.com · 未登录").assertExists()
        back()
        open("格式偏好")
        open("WebM")
        assertEquals("webm", settings.videoFormat)
    }

    @Test
    fun cookieKeptPerHostAndFoundThroughThePage() {
        val settings = AppSettings(rule.activity)
        settings.saveCookieForHost("example.com", "sid=1")
        settings.storeRefererForUrl("https://cdn.net/a.mp4", "https://www.example.com/page")
        assertEquals("sid=1", settings.cookieHeaderForUrl("https://www.example.com/x"))
        // cdn.net has no cookie of its own but gets example.com's through the referer page stored
        // for that URL; an unrelated host gets an empty string.
        assertEquals("sid=1", settings.cookieHeaderForUrl("https://cdn.net/a.mp4"))
        assertEquals("", settings.cookieHeaderForUrl("https://other.org/b.mp4"))
        val states = mutableStateOf(emptyList<WebsiteLoginState>())
        settingsScreenRefreshLoginStates(settings, states)
        // The refresh fills the state list with four sites, and only the fourth counts as logged
        // in here.
        assertEquals(listOf(false, false, false, true), states.value.map { it.isLoggedIn })
    }
}
