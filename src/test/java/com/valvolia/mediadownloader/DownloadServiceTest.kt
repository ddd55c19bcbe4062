/*
 * Sends intents to a DownloadService built by Robolectric and watches the broadcasts it sends when
 * a task starts, completes, fails or is cancelled. A receiver registered in init collects every
 * such intent into events. await polls that list, idling the main looper between 50 ms sleeps, for
 * up to 100 rounds, about 5 s. The media comes from a LocalServer, and every start names the
 * server's /page as the task URL.
 */
package com.valvolia.mediadownloader

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.core.content.ContextCompat
import com.valvolia.mediadownloader.DownloadServiceContract as C
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val server = LocalServer()
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Intent>()
    /**
     * The service is created once per test instance, and send reuses its controller for every
     * intent through withIntent.
     */
    private val service = Robolectric.buildService(DownloadService::class.java).create()

    init {
        val filter = IntentFilter()
        listOf(C.ACTION_TASK_STARTED, C.ACTION_TASK_COMPLETED, C.ACTION_TASK_FAILED, C.ACTION_TASK_CANCELLED).forEach(filter::addAction)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                events += intent
            }
        }
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(app, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun stop() = server.stop()

    /**
     * The format selector is the media URL on the local server. Cancel calls pass no path, so
     * their selector is the bare server URL.
     */
    private fun send(action: String, id: String, path: String = "") = service.withIntent(
        Intent(app, DownloadService::class.java).setAction(action)
            .putExtra(C.EXTRA_TASK_ID, id)
            .putExtra(C.EXTRA_TITLE, "Clip $id")
            .putExtra(C.EXTRA_URL, server.url("/page"))
            .putExtra(C.EXTRA_FORMAT_SELECTOR, server.url(path)),
    ).startCommand(0, 1)

    private fun await(id: String, action: String): Intent {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // An event counts only if both the action and the task id match; the early return ends
            // await.
            events.firstOrNull { it.action == action && it.getStringExtra(C.EXTRA_TASK_ID) == id }?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no $action for $id; got ${events.map { it.action }}")
    }

    @Test
    fun completedDownloadIsOnDiskAndCopiedToDownloads() {
        // Downloads is set before the start, so the completed intent must carry an exported copy's
        // path.
        AppSettings(app).defaultStorageLocation = StorageLocation.Downloads
        send(C.ACTION_START, "1", "/v.mp4")
        val done = await("1", C.ACTION_TASK_COMPLETED)
        val file = File(done.getStringExtra(C.EXTRA_FILE_PATH)!!)
        // The file name comes from the title "Clip 1" plus the media's extension, inside
        // filesDir/downloads.
        assertEquals(File(app.filesDir, "downloads/Clip 1.mp4"), file)
        assertEquals(1000L, file.length())
        assertEquals(1000L, File(done.getStringExtra(C.EXTRA_EXPORTED_PATH)!!).length())
        // The media link came from the page: the page is its Referer.
        assertEquals(server.url("/page"), server.headers["Referer"])
    }

    @Test
    fun notFoundFailsWithStatus() {
        send(C.ACTION_START, "1", "/missing.mp4")
        assertEquals("HTTP 404", await("1", C.ACTION_TASK_FAILED).getStringExtra(C.EXTRA_ERROR))
    }

    @Test
    fun cancelDropsQueuedAndStopsRunningWithoutFile() {
        send(C.ACTION_START, "run", "/slow.mp4")
        // The two starts come back to back. "queued" is expected to wait while "run" streams
        // /slow.mp4, which takes about 2 s.
        send(C.ACTION_START, "queued", "/v.mp4")
        await("run", C.ACTION_TASK_STARTED)
        send(C.ACTION_CANCEL, "queued")
        // The queued task is cancelled before the running one, so both the waiting and the running
        // cases are covered.
        await("queued", C.ACTION_TASK_CANCELLED)
        send(C.ACTION_CANCEL, "run")
        await("run", C.ACTION_TASK_CANCELLED)
        Thread.sleep(300) // the dropped task's turn on the thread comes and goes
        // listFiles gives null when the directory is absent, and orEmpty treats that as empty.
        assertTrue(File(app.filesDir, "downloads").listFiles().orEmpty().isEmpty())
    }
}
