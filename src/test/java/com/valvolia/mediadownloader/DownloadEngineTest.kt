/*
 * Drives DownloadEngine against a LocalServer on loopback. It covers resolveFormats for a page and
 * for a direct media link, and download for a success, a 404 and a cancel. Each test instance gets
 * its own server and temp directory, and the server is stopped after every test. resolve wraps the
 * suspending call in runBlocking, and names cuts each option down to its file name so that orders
 * can be compared as plain lists.
 */
package com.valvolia.mediadownloader

import com.valvolia.mediadownloader.engine.DownloadEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    private val server = LocalServer()
    private val engine = DownloadEngine { 5_000 }
    private val dir = Files.createTempDirectory("engine").toFile()

    @After
    fun stop() = server.stop()

    /**
     * Only the video format and the audio quality vary between calls; the two empty strings and
     * "m4a" are the same for every call.
     */
    private fun resolve(path: String, videoFormat: String = "mp4", audioQuality: String = "high") = runBlocking {
        engine.resolveFormats(server.url(path), "", "", videoFormat, "m4a", audioQuality)
    }

    private fun names(path: String, videoFormat: String, audioQuality: String) =
        resolve(path, videoFormat, audioQuality).options.map { it.selector.substringAfterLast('/') }

    @Test
    fun pageOffersItsMediaInPreferenceOrder() {
        val page = resolve("/page")
        assertEquals("Two clips", page.title)
        assertEquals(server.url("/p.jpg"), page.thumbnailUrl)
        // og:video and <source> name b.mp4 twice: one option.
        assertEquals(listOf("a.webm", "b.mp4", "c.m4a"), names("/page", "webm", "high"))
        // Asking for mp4 at low quality reverses the list: the audio option comes first and the
        // webm comes last, so the order follows the preferences rather than the page.
        assertEquals(listOf("c.m4a", "b.mp4", "a.webm"), names("/page", "mp4", "low"))
        // No media named: the view model sends the task to media capture.
        assertTrue(resolve("/plain").options.isEmpty())
    }

    @Test
    fun mediaLinkIsOneOption() {
        val option = resolve("/v.mp4").options.single()
        assertEquals(server.url("/v.mp4"), option.selector)
        assertEquals("MP4 · v.mp4", option.label)
        assertEquals("1000 B", option.detail)
    }

    @Test
    fun downloadSendsCookieAndReferer() {
        val target = File(dir, "sub/v.mp4")
        // The cancel check { false } never cancels, and the trailing empty lambda ignores
        // progress. The sub directory does not exist beforehand, yet the file is expected to be
        // there afterwards.
        val bytes = engine.download(server.url("/v.mp4"), target, "sid=1", "http://page/", { false }) {}
        assertEquals(1000L, bytes)
        assertEquals(1000L, target.length())
        // LocalServer keeps only the last request's headers, so this map is the one from the
        // download request itself.
        assertEquals(mapOf("Cookie" to "sid=1", "Referer" to "http://page/"), server.headers)
    }

    @Test
    fun notFoundFailsWithStatusAndKeepsNoFile() {
        val resolveError = runCatching { resolve("/missing.mp4") }.exceptionOrNull()
        assertEquals("HTTP 404", (resolveError as IOException).message)
        val target = File(dir, "missing.mp4")
        val downloadError = runCatching { engine.download(server.url("/missing.mp4"), target, "", "", { false }) {} }.exceptionOrNull()
        assertEquals("HTTP 404", (downloadError as IOException).message)
        assertFalse(target.exists())
    }

    @Test
    fun cancelledDownloadLeavesNoFile() {
        val target = File(dir, "slow.mp4")
        var checks = 0
        // checks counts calls to the cancel check. ++checks > 3 first holds on the fourth call,
        // which is partway through the roughly 2 s stream of /slow.mp4.
        val error = runCatching { engine.download(server.url("/slow.mp4"), target, "", "", { ++checks > 3 }) {} }.exceptionOrNull()
        assertTrue(error is CancellationException)
        // The partly written file must be gone after the cancel.
        assertFalse(target.exists())
    }
}
