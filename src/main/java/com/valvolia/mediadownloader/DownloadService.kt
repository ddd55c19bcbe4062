/*
 * Start intents arrive on the main thread, while each job runs on the single executor thread, in
 * the order it was submitted. The queue and the running job are shared between those two threads,
 * and every queue change takes the queue's lock. A run broadcasts a queue update, a start, its
 * progress and one final result to this app's package. On success, the chosen storage location is
 * applied before the completion is sent. The idle check follows every intent and every finished
 * run.
 */
package com.valvolia.mediadownloader

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.valvolia.mediadownloader.engine.DownloadEngine
import kotlinx.coroutines.CancellationException
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

private const val TAG = "download"

/**
 * Runs the queued downloads one at a time on one background thread and tells the view model about
 * them through the broadcasts of DownloadServiceContract. It stops itself once the queue is empty.
 */
class DownloadService : Service() {
    /**
     * cancelled is volatile because cancel sets it on the main thread, and it is read on the
     * worker thread through the check passed to engine.download.
     */
    private class Job(
        val id: String,
        val title: String,
        val sourceUrl: String,
        val mediaUrl: String,
    ) {
        @Volatile var cancelled = false
    }

    private lateinit var settings: AppSettings
    private lateinit var engine: DownloadEngine
    private lateinit var executor: ExecutorService
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Guarded by itself; the running job is not in it. */
    private val queue = mutableListOf<Job>()

    /**
     * The worker thread writes this field; cancel and stopIfIdle read it on the main thread.
     */
    @Volatile private var running: Job? = null
    /**
     * stopSelf(startId) stops only if startId is the most recent one, so a start that arrives
     * meanwhile keeps the service alive.
     */
    private var lastStartId = 0

    override fun onCreate() {
        super.onCreate()
        settings = AppSettings(this)
        // The timeout is given as a lambda, evaluated when the engine calls it; 30 seconds becomes
        // 30000 ms.
        engine = DownloadEngine { settings.networkTimeoutSeconds * 1000 }
        executor = Executors.newSingleThreadExecutor()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        val id = intent?.getStringExtra(DownloadServiceContract.EXTRA_TASK_ID)
        // An intent without a task id, or with another action, leads only to the idle check below.
        if (intent != null && id != null) {
            when (intent.action) {
                DownloadServiceContract.ACTION_START -> enqueue(id, intent)
                DownloadServiceContract.ACTION_CANCEL -> cancel(id)
            }
        }
        stopIfIdle()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    private fun enqueue(id: String, intent: Intent) {
        val sourceUrl = intent.getStringExtra(DownloadServiceContract.EXTRA_URL).orEmpty()
        // A blank or missing format selector means the source URL itself is downloaded.
        val job = Job(
            id = id,
            title = intent.getStringExtra(DownloadServiceContract.EXTRA_TITLE).orEmpty(),
            sourceUrl = sourceUrl,
            mediaUrl = intent.getStringExtra(DownloadServiceContract.EXTRA_FORMAT_SELECTOR).orEmpty().ifBlank { sourceUrl },
        )
        // The job is queued before the executor receives it, so run always finds it unless cancel
        // removed it first.
        synchronized(queue) { queue += job }
        AppLogger.event(TAG, "queued", "taskId" to id, "url" to job.mediaUrl)
        broadcastQueue()
        executor.execute { run(job) }
    }

    /** A queued task leaves the queue at once; a running one is flagged and the engine stops. */
    private fun cancel(id: String) {
        val queued = synchronized(queue) { queue.firstOrNull { it.id == id }?.also { queue.remove(it) } }
        when {
            queued != null -> {
                AppLogger.event(TAG, "cancelledQueued", "taskId" to id)
                broadcastQueue()
                broadcast(DownloadServiceContract.ACTION_TASK_CANCELLED, id)
            }
            // A running job is only flagged; its end, whether cancelled or not, is reported by run
            // once engine.download returns or throws.
            running?.id == id -> running?.cancelled = true
            else -> AppLogger.warn(TAG, "cancelUnknown", "taskId" to id)
        }
    }

    private fun run(job: Job) {
        // Removing the job and setting running under one lock means stopIfIdle can never see an
        // empty queue with nothing running between these two steps.
        synchronized(queue) {
            // A job cancelled while queued was already taken out and reported.
            if (!queue.remove(job)) return
            running = job
        }
        broadcastQueue()
        broadcast(DownloadServiceContract.ACTION_TASK_STARTED, job.id) {
            putExtra(DownloadServiceContract.EXTRA_STATUS, DownloadStatus.Downloading.name)
            putExtra(DownloadServiceContract.EXTRA_STAGE, DownloadStatus.Downloading.defaultStage().name)
            putExtra(DownloadServiceContract.EXTRA_ENGINE_VERSION, engine.version)
        }
        try {
            // Without a stored Referer, the source page is sent as Referer when it differs from
            // the media URL. A direct link that is its own source sends an empty Referer.
            val cookie = settings.cookieHeaderForUrl(job.mediaUrl)
            val referer = settings.storedRefererForUrl(job.mediaUrl)
                ?: job.sourceUrl.takeIf { it != job.mediaUrl }.orEmpty()
            val extension = engine.mediaExtension(job.mediaUrl, cookie, referer)
            val target = freeFile(File(filesDir, "downloads"), baseName(job.title, job.mediaUrl, extension), extension)
            AppLogger.event(TAG, "started", "taskId" to job.id, "file" to target.path)
            // The progress callback runs on the worker thread and sends one broadcast per call,
            // each with a formatted message.
            val bytes = engine.download(job.mediaUrl, target, cookie, referer, { job.cancelled }) { progress ->
                val status = DownloadStatus.Downloading
                broadcast(DownloadServiceContract.ACTION_TASK_PROGRESS, job.id) {
                    putExtra(DownloadServiceContract.EXTRA_STATUS, status.name)
                    putExtra(DownloadServiceContract.EXTRA_STAGE, status.defaultStage().name)
                    putExtra(DownloadServiceContract.EXTRA_PROGRESS, progress.progress)
                    putExtra(DownloadServiceContract.EXTRA_DOWNLOADED_BYTES, progress.downloadedBytes)
                    putExtra(DownloadServiceContract.EXTRA_TOTAL_BYTES, progress.totalBytes)
                    putExtra(DownloadServiceContract.EXTRA_SPEED_BYTES_PER_SECOND, progress.speedBytesPerSecond)
                    putExtra(DownloadServiceContract.EXTRA_MESSAGE, DownloadProgressText.format(progress))
                }
            }
            complete(job, target, bytes)
        } catch (error: CancellationException) {
            AppLogger.event(TAG, "cancelled", "taskId" to job.id)
            broadcast(DownloadServiceContract.ACTION_TASK_CANCELLED, job.id)
        } catch (error: Exception) {
            AppLogger.error(TAG, "failed", error, "taskId" to job.id, "url" to job.mediaUrl)
            broadcast(DownloadServiceContract.ACTION_TASK_FAILED, job.id) {
                putExtra(DownloadServiceContract.EXTRA_ERROR, error.message ?: error.javaClass.simpleName)
            }
        } finally {
            // running is cleared on the worker thread, and the idle check is posted to the main
            // thread instead of running here.
            running = null
            mainHandler.post(::stopIfIdle)
        }
    }

    /**
     * Applies the storage location: AppPrivate keeps the file where it is, Downloads and Custom copy
     * it. A failed copy is logged and told in the message; the task still completes.
     */
    private fun complete(job: Job, file: File, bytes: Long) {
        // The location is read when the download finishes, so a settings change made during the
        // download applies to it.
        val location = settings.defaultStorageLocation
        var exportedPath = ""
        var exportedUri = ""
        val message = try {
            when (location) {
                StorageLocation.AppPrivate -> "已保存在应用内"
                StorageLocation.Downloads -> {
                    exportedPath = copyIntoDownloads(file).path
                    "已复制到系统下载目录"
                }
                StorageLocation.Custom -> {
                    // Custom with no folder chosen throws, and the catch turns that into the
                    // failure message.
                    val tree = settings.customStorageUri ?: throw IOException("未选择自定义目录")
                    exportedUri = copyIntoTree(this, Uri.parse(tree), file).toString()
                    "已保存到自定义目录"
                }
            }
        } catch (error: Exception) {
            AppLogger.error(TAG, "exportFailed", error, "taskId" to job.id, "location" to location.value)
            "保存到${location.label}失败：${error.message}"
        }
        AppLogger.event(TAG, "completed", "taskId" to job.id, "bytes" to bytes, "location" to location.value)
        broadcast(DownloadServiceContract.ACTION_TASK_COMPLETED, job.id) {
            putExtra(DownloadServiceContract.EXTRA_FILE_PATH, file.path)
            putExtra(DownloadServiceContract.EXTRA_TOTAL_BYTES, bytes)
            // Each export extra is added only when set, so at most one is present, matching the
            // branch taken.
            if (exportedPath.isNotBlank()) putExtra(DownloadServiceContract.EXTRA_EXPORTED_PATH, exportedPath)
            if (exportedUri.isNotBlank()) putExtra(DownloadServiceContract.EXTRA_EXPORTED_URI, exportedUri)
            putExtra(DownloadServiceContract.EXTRA_MESSAGE, message)
        }
    }

    /** Runs on the main thread, where new starts arrive, so a start never races the stop. */
    private fun stopIfIdle() {
        val idle = synchronized(queue) { queue.isEmpty() && running == null }
        if (idle) stopSelf(lastStartId)
    }

    private fun broadcastQueue() {
        // The ids are copied under the lock and sent outside it. The running job is not in the
        // queue, so the list holds only waiting tasks.
        val ids = synchronized(queue) { queue.map { it.id } }.toTypedArray()
        sendBroadcast(
            Intent(DownloadServiceContract.ACTION_QUEUE_UPDATED)
                .setPackage(packageName)
                .putExtra(DownloadServiceContract.EXTRA_QUEUE, ids)
        )
    }

    private fun broadcast(action: String, taskId: String, extras: Intent.() -> Unit = {}) {
        sendBroadcast(
            Intent(action)
                .setPackage(packageName)
                .putExtra(DownloadServiceContract.EXTRA_TASK_ID, taskId)
                .apply(extras)
        )
    }
}

/**
 * The file's name without extension: the task's title made file-safe, or (when the title is blank
 * or only the link) the link's file name.
 */
private fun baseName(title: String, mediaUrl: String, extension: String): String {
    val fromTitle = title.takeUnless { it.isBlank() || it.startsWith("http://") || it.startsWith("https://") }
    // Runs of path-unsafe characters and whitespace become one space, a trailing extension is
    // removed, and the name is cut to 80 characters. The title "My clip: part 1" with mp4 gives
    // "My clip part 1", and a link ending in clip.mp4 with no usable title gives "clip".
    val name = (fromTitle ?: Uri.parse(mediaUrl).lastPathSegment.orEmpty())
        .replace(Regex("[\\\\/:*?\"<>|\\s]+"), " ")
        .trim()
        .removeSuffix(".$extension")
        .take(80)
        .trim()
    // A name that ends up empty, such as a blank title with a URL that has no path, becomes
    // "download".
    return name.ifBlank { "download" }
}
