/*
 * Holds the downloader screen's state and drives each task from a typed link to a finished file. A
 * link is resolved off the main thread into formats, or into a wait for the in-app browser. The
 * chosen task is handed to DownloadService by intent, and its broadcasts move the task to its end.
 * Ended tasks go into allHistory, which is loaded once from HistoryStore, saved whole on each
 * change, and published in filtered pages. Every state change goes through update, from the main
 * thread, and the history must be loaded before any change is saved.
 */
package com.valvolia.mediadownloader

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valvolia.mediadownloader.engine.DownloadEngine
import com.valvolia.mediadownloader.engine.DownloadFormatOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

/**
 * Wait after construction before downloadEngine.version is read into the ui state.
 */
private const val ENGINE_VERSION_STARTUP_DELAY_MS = 3000L

/**
 * Wait before the first history read and publish; a task that ends sooner loads the history itself
 * in finishTask.
 */
private const val STARTUP_DATA_LOAD_DELAY_MS = 2200L

/**
 * Tasks per history page; the shown count is historyPages times this, so 2 pages show up to 40.
 */
private const val HISTORY_PAGE_SIZE = 20

/**
 * How many newest tasks go into recentTasks, ignoring filters and pages.
 */
private const val RECENT_TASK_COUNT = 5

/** The notice shown while a link is resolved (BottomNoticeContent spins on it). */
internal const val RESOLVING_NOTICE = "\u6b63\u5728\u8bc6\u522b\u6e05\u6670\u5ea6"

/**
 * Authority handed to FileProvider.getUriForFile; it has to name the FileProvider the app
 * declares, or getUriForFile throws.
 */
internal const val FILE_PROVIDER_AUTHORITY = "com.valvolia.mediadownloader.fileprovider"

class MediaDownloaderViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context, read through getApplication on each use; since it is not an
     * activity, launch adds FLAG_ACTIVITY_NEW_TASK.
     */
    private val context: Context get() = getApplication()

    /**
     * Public because PrototypeFormatResolver reads the format preferences from it.
     */
    val appSettings = AppSettings(application)
    /**
     * The lambda reads networkTimeoutSeconds each time it is invoked and turns it into
     * milliseconds, e.g. 30 becomes 30000.
     */
    val downloadEngine = DownloadEngine { appSettings.networkTimeoutSeconds * 1000 }
    private val historyStore = HistoryStore(application)

    /**
     * The single ui state; update replaces it with a copy, never mutating it in place.
     */
    private val mutableUiState = mutableStateOf(MediaDownloaderUiState())
    val uiState: State<MediaDownloaderUiState> = mutableUiState

    /** Every stored task, newest first; the ui state shows the filtered pages of it. */
    private var allHistory: List<DownloadTask> = emptyList()
    /**
     * Set by loadHistory after the one store read; from then on allHistory is the source and each
     * change is saved back whole.
     */
    private var historyLoaded = false
    /**
     * Pages shown, starting at 1; setHistoryFilters resets it and loadMoreHistory raises it.
     */
    private var historyPages = 1
    /**
     * Selected platform keys; an empty set means no filtering.
     */
    private var historyFilters: Set<String> = emptySet()

    /**
     * Forwards each registered service broadcast to onServiceEvent, which runs on the main thread
     * like the rest of the state changes.
     */
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onServiceEvent(intent)
    }

    /**
     * The receiver is registered at construction; the history and the engine version are then
     * filled in by two delayed coroutines.
     */
    init {
        // Only these five task events reach onServiceEvent; any other action the service sends is
        // never received.
        val filter = IntentFilter().apply {
            listOf(
                DownloadServiceContract.ACTION_TASK_STARTED,
                DownloadServiceContract.ACTION_TASK_PROGRESS,
                DownloadServiceContract.ACTION_TASK_COMPLETED,
                DownloadServiceContract.ACTION_TASK_FAILED,
                DownloadServiceContract.ACTION_TASK_CANCELLED,
            ).forEach(::addAction)
        }
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; it is registered
        // on the application and released in onCleared.
        ContextCompat.registerReceiver(application, serviceReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // If finishTask or deleteTasks already loaded the history, loadHistory returns at once and
        // this only republishes it.
        viewModelScope.launch {
            delay(STARTUP_DATA_LOAD_DELAY_MS)
            loadHistory()
            publishHistory()
        }
        viewModelScope.launch {
            delay(ENGINE_VERSION_STARTUP_DELAY_MS)
            update { copy(engineVersion = downloadEngine.version) }
        }
    }

    /**
     * Releases the receiver from init; otherwise the application would keep delivering events to a
     * cleared model.
     */
    override fun onCleared() {
        context.unregisterReceiver(serviceReceiver)
    }

    /**
     * One read-modify-write of the state; correct because every caller runs on the main thread, so
     * no two updates interleave.
     */
    private inline fun update(change: MediaDownloaderUiState.() -> MediaDownloaderUiState) {
        mutableUiState.value = mutableUiState.value.change()
    }

    fun selectTab(tab: AppTab) = update { copy(selectedTab = tab) }

    fun dismissNotice() = update { copy(notice = null) }

    // ---- Download from a link -------------------------------------------------------------

    fun onUrlChange(input: String) = update { copy(urlInput = input) }

    fun clearUrlInput() = update { copy(urlInput = "") }

    /**
     * Takes the first http(s) link in the input and resolves its formats; anything else gives an
     * error notice and no task.
     */
    fun submitUrl() {
        val url = Regex("https?://\\S+").find(uiState.value.urlInput)?.value
        if (url == null) {
            // The input is left as typed so the user can correct it.
            update { copy(notice = "请输入有效的链接") }
            return
        }
        // A fresh random id; the title is the link until resolve finds a better one.
        val task = DownloadTask(
            id = UUID.randomUUID().toString(),
            title = url,
            sourceUrl = url,
            stage = DownloadStage.ResolvingFormats,
        )
        // The input is cleared and the notice shown before resolving starts; the new task replaces
        // whatever task was active.
        update { copy(activeTask = task, urlInput = "", notice = RESOLVING_NOTICE) }
        resolve(task)
    }

    /**
     * Builds a resolver with the cookie and stored referer for this link, runs it on the IO
     * dispatcher, and sets the next stage back on the main thread.
     */
    private fun resolve(task: DownloadTask) {
        val url = task.sourceUrl
        // A link with no stored referer is resolved with an empty one.
        val resolver = PrototypeFormatResolver(this, url, appSettings.cookieHeaderForUrl(url), appSettings.storedRefererForUrl(url).orEmpty())
        viewModelScope.launch {
            // Any exception ends the task as failed in the history, with the exception message in
            // its error, message and a notice.
            val resolved = try {
                withContext(Dispatchers.IO) { resolver.resolve() }
            } catch (error: Exception) {
                AppLogger.error("download", "resolveFailed", error, "url" to url)
                finishTask(task.copy(status = DownloadStatus.Failed, stage = DownloadStage.Failed, error = error.message, message = "识别失败：${error.message}"))
                update { copy(notice = "识别失败：${error.message}") }
                return@launch
            }
            // A cancel while resolving leaves nothing to show.
            if (uiState.value.activeTask?.id != task.id || uiState.value.activeTask?.stage != DownloadStage.ResolvingFormats) return@launch
            // No formats sends the task to the in-app browser, answered through onMediaCaptured;
            // otherwise the format sheet answers through selectConversionPreset.
            val stage = if (resolved.options.isEmpty()) DownloadStage.AwaitingMediaCapture else DownloadStage.AwaitingFormatSelection
            // A blank resolved title keeps the link as the title.
            val next = task.copy(title = resolved.title.ifBlank { task.title }, thumbnailUrl = resolved.thumbnailUrl, formatOptions = resolved.options, stage = stage)
            update { copy(activeTask = next, notice = null) }
        }
    }

    /** The user's pick in the format sheet: the task is queued in DownloadService. */
    fun selectConversionPreset(option: DownloadFormatOption) {
        // Without an active task the pick is ignored.
        val task = uiState.value.activeTask ?: return
        // Only the selector and label come from the option; startDownload resets the rest.
        startDownload(task.copy(formatSelector = option.selector, formatLabel = option.label))
    }

    /**
     * The in-app browser's answer for a task in AwaitingMediaCapture: the chosen media link and the
     * page it was found on (with the page's cookies), or null when the user closed it without one.
     */
    fun onMediaCaptured(taskId: String, mediaUrl: String?, pageUrl: String, cookie: String?) {
        // An answer for a task that is no longer active is dropped, cookie included.
        val task = uiState.value.activeTask?.takeIf { it.id == taskId } ?: return
        val pageHost = AppSettings.hostOf(pageUrl)
        // The page's cookies are saved under its host even when no media was chosen; a page with
        // no host keeps nothing.
        if (!cookie.isNullOrBlank() && pageHost != null) appSettings.saveCookieForHost(pageHost, cookie)
        // Closing the browser without a link ends the task as cancelled in the history.
        if (mediaUrl == null) {
            finishTask(task.copy(status = DownloadStatus.Cancelled, stage = DownloadStage.Cancelled))
            return
        }
        // Stored so resolve and platformKey can later find the page the media link came from.
        appSettings.storeRefererForUrl(mediaUrl, pageUrl)
        // The media link itself becomes the format selector, so retryTask downloads it again
        // rather than resolving again.
        startDownload(task.copy(formatSelector = mediaUrl, formatLabel = mediaCandidateTitle(mediaUrl)))
    }

    /**
     * Resets the progress fields and hands the task to DownloadService; the task lives only in
     * activeTask while it runs and re-enters the history in finishTask.
     */
    private fun startDownload(task: DownloadTask) {
        val queued = task.copy(
            status = DownloadStatus.Queued,
            stage = DownloadStage.Queued,
            formatOptions = emptyList(),
            progress = 0f,
            downloadedBytes = 0L,
            error = null,
            message = "",
        )
        // A retried task leaves the shown history while it runs.
        allHistory = allHistory.filter { it.id != task.id }
        update { copy(activeTask = queued) }
        publishHistory()
        // The service gets everything it needs as extras; the task id comes back in each
        // broadcast, which is how onServiceEvent finds the task.
        context.startService(
            Intent(context, DownloadService::class.java)
                .setAction(DownloadServiceContract.ACTION_START)
                .putExtra(DownloadServiceContract.EXTRA_TASK_ID, queued.id)
                .putExtra(DownloadServiceContract.EXTRA_TITLE, queued.title)
                .putExtra(DownloadServiceContract.EXTRA_URL, queued.sourceUrl)
                .putExtra(DownloadServiceContract.EXTRA_FORMAT_SELECTOR, queued.formatSelector)
                .putExtra(DownloadServiceContract.EXTRA_FORMAT_LABEL, queued.formatLabel)
                .putExtra(DownloadServiceContract.EXTRA_CREATED_AT, queued.createdAt)
        )
    }

    fun cancelActiveTask() {
        uiState.value.activeTask?.let(::cancelTask)
    }

    /** A queued or running task is cancelled by the service; one still being resolved here. */
    fun cancelTask(task: DownloadTask) {
        // Tasks the service has not been given end here; a task still resolving is then dropped by
        // resolve's stage check. Others get ACTION_CANCEL and end when the cancelled broadcast
        // arrives.
        when (task.stage) {
            DownloadStage.ResolvingFormats, DownloadStage.AwaitingFormatSelection, DownloadStage.AwaitingMediaCapture ->
                finishTask(task.copy(status = DownloadStatus.Cancelled, stage = DownloadStage.Cancelled))
            else -> context.startService(
                Intent(context, DownloadService::class.java)
                    .setAction(DownloadServiceContract.ACTION_CANCEL)
                    .putExtra(DownloadServiceContract.EXTRA_TASK_ID, task.id)
            )
        }
    }

    /** Downloads the chosen format again, or resolves the link again when none was chosen. */
    fun retryTask(task: DownloadTask) {
        // A non-blank selector, either a chosen format or a captured media link, is downloaded
        // directly.
        if (task.formatSelector.isNotBlank()) {
            startDownload(task)
        } else {
            // Stage ResolvingFormats is what lets resolve's stale check accept the new result.
            val again = task.copy(status = DownloadStatus.Queued, stage = DownloadStage.ResolvingFormats, error = null, message = "")
            allHistory = allHistory.filter { it.id != task.id }
            update { copy(activeTask = again, notice = RESOLVING_NOTICE) }
            publishHistory()
            resolve(again)
        }
    }

    private fun onServiceEvent(intent: Intent) {
        // Broadcasts without a task id are ignored.
        val id = intent.getStringExtra(DownloadServiceContract.EXTRA_TASK_ID) ?: return
        // The active task is looked up first, then the history; an unknown id is ignored.
        val task = uiState.value.activeTask?.takeIf { it.id == id } ?: allHistory.firstOrNull { it.id == id } ?: return
        when (intent.action) {
            DownloadServiceContract.ACTION_TASK_STARTED ->
                update { copy(activeTask = task.copy(status = DownloadStatus.Downloading, stage = DownloadStage.Downloading)) }
            DownloadServiceContract.ACTION_TASK_PROGRESS -> {
                // EXTRA_STATUS holds a DownloadStatus name; it falls back to Downloading when
                // absent, and valueOf throws on a name that is not a constant.
                val status = intent.getStringExtra(DownloadServiceContract.EXTRA_STATUS)?.let(DownloadStatus::valueOf) ?: DownloadStatus.Downloading
                val running = task.copy(
                    status = status,
                    stage = status.defaultStage(),
                    progress = intent.getFloatExtra(DownloadServiceContract.EXTRA_PROGRESS, task.progress),
                    downloadedBytes = intent.getLongExtra(DownloadServiceContract.EXTRA_DOWNLOADED_BYTES, task.downloadedBytes),
                    totalBytes = intent.getLongExtra(DownloadServiceContract.EXTRA_TOTAL_BYTES, task.totalBytes),
                    speedBytesPerSecond = intent.getLongExtra(DownloadServiceContract.EXTRA_SPEED_BYTES_PER_SECOND, 0L),
                    message = intent.getStringExtra(DownloadServiceContract.EXTRA_MESSAGE).orEmpty(),
                )
                // Progress only changes the ui state; nothing is saved until the task ends.
                update { copy(activeTask = running) }
            }
            DownloadServiceContract.ACTION_TASK_COMPLETED -> {
                // A missing path gives File(""), whose length() is 0.
                val file = File(intent.getStringExtra(DownloadServiceContract.EXTRA_FILE_PATH).orEmpty())
                finishTask(
                    task.copy(
                        status = DownloadStatus.Completed,
                        stage = DownloadStage.Completed,
                        filePath = file.path,
                        progress = 1f,
                        totalBytes = intent.getLongExtra(DownloadServiceContract.EXTRA_TOTAL_BYTES, file.length()),
                        downloadedBytes = file.length(),
                        speedBytesPerSecond = 0L,
                        exportedPath = intent.getStringExtra(DownloadServiceContract.EXTRA_EXPORTED_PATH).orEmpty(),
                        message = intent.getStringExtra(DownloadServiceContract.EXTRA_MESSAGE).orEmpty(),
                    )
                )
                update { copy(notice = "下载完成") }
            }
            DownloadServiceContract.ACTION_TASK_FAILED -> {
                val error = intent.getStringExtra(DownloadServiceContract.EXTRA_ERROR)
                finishTask(task.copy(status = DownloadStatus.Failed, stage = DownloadStage.Failed, error = error, message = "下载失败：$error", speedBytesPerSecond = 0L))
                update { copy(notice = "下载失败：$error") }
            }
            DownloadServiceContract.ACTION_TASK_CANCELLED ->
                finishTask(task.copy(status = DownloadStatus.Cancelled, stage = DownloadStage.Cancelled, speedBytesPerSecond = 0L))
        }
    }

    /** A task that ended, however it ended, enters the history and stays the active task. */
    private fun finishTask(task: DownloadTask) {
        // Loading first keeps the save below from overwriting the stored history with only this
        // task when the start-up load has not run yet.
        loadHistory()
        // Newest first; an entry with the same id is replaced, so each task appears once.
        allHistory = listOf(task) + allHistory.filter { it.id != task.id }
        historyStore.save(allHistory)
        // The ended task replaces the active one only when none is active or it is the same task;
        // a newer active task is kept.
        update { copy(activeTask = if (activeTask == null || activeTask.id == task.id) task else activeTask) }
        publishHistory()
    }

    // ---- History --------------------------------------------------------------------------

    /** Reads the store once; a task that ends before the start-up load reads it first. */
    private fun loadHistory() {
        if (historyLoaded) return
        allHistory = historyStore.load()
        historyLoaded = true
    }

    /**
     * The key used both for filtering and for the chips; it also takes the referer stored for the
     * task's link.
     */
    private fun platformKey(task: DownloadTask) = platformOrSourceName(task.sourceUrl, appSettings.storedRefererForUrl(task.sourceUrl))

    private fun publishHistory() {
        // Filters, then pages: with 45 matching tasks and 2 pages, 40 are shown and hasMoreHistory
        // is true.
        val filtered = if (historyFilters.isEmpty()) allHistory else allHistory.filter { platformKey(it) in historyFilters }
        val shown = filtered.take(historyPages * HISTORY_PAGE_SIZE)
        // Chips come from the whole history, so choosing a filter hides no chip; distinct keeps
        // each key at its first, newest position.
        val chips = allHistory.map(::platformKey).distinct().map { HistoryFilterChip(key = it, label = it) }
        update {
            copy(
                history = shown,
                hasMoreHistory = filtered.size > shown.size,
                availableFilterChips = chips,
                recentTasks = allHistory.take(RECENT_TASK_COUNT),
            )
        }
    }

    fun loadMoreHistory() {
        // Pages only grow while more filtered tasks remain.
        if (!uiState.value.hasMoreHistory) return
        historyPages++
        publishHistory()
    }

    /** Shows only the tasks whose platform key is in keys; an empty set shows all. */
    fun setHistoryFilters(keys: Set<String>) {
        historyFilters = keys
        // A new filter starts again at the first page.
        historyPages = 1
        publishHistory()
    }

    /** Removes one task from the history and deletes its file. */
    fun deleteTask(taskId: String) = deleteTasks(setOf(taskId), deleteFiles = true)

    fun deleteTasks(taskIds: Set<String>, deleteFiles: Boolean) {
        loadHistory()
        // Ids not in the history are skipped, but the active task with such an id is still cleared
        // below.
        val (removed, kept) = allHistory.partition { it.id in taskIds }
        // Only tasks with a file path have a file deleted, and a failed delete is ignored.
        if (deleteFiles) removed.filter { it.filePath.isNotBlank() }.forEach { File(it.filePath).delete() }
        allHistory = kept
        historyStore.save(allHistory)
        update { copy(activeTask = activeTask?.takeIf { it.id !in taskIds }) }
        publishHistory()
    }

    // ---- Player ---------------------------------------------------------------------------

    /** Opens the player on the task, at the position it was left at. */
    fun openPlayer(task: DownloadTask) {
        // The history copy carries the saved playbackPositionMs, which the passed task may lack.
        val stored = allHistory.firstOrNull { it.id == task.id } ?: task
        update { copy(playerTask = stored) }
    }

    fun closePlayer() = update { copy(playerTask = null) }

    /** Keeps the playback position per task, so the player resumes from it. */
    fun updatePlaybackProgress(taskId: String, positionMs: Long, durationMs: Long) {
        // Loading first keeps an early report from saving over a history not yet read.
        loadHistory()
        // A task not in the history, such as one still downloading, keeps no position.
        val task = allHistory.firstOrNull { it.id == taskId } ?: return
        // A position at the end is kept as 0, so the next opening starts from the beginning.
        val position = if (durationMs > 0L && positionMs >= durationMs) 0L else positionMs
        allHistory = allHistory.map { if (it.id == taskId) task.copy(playbackPositionMs = position) else it }
        // Saved on each report without republishing; openPlayer reads allHistory, so it still
        // resumes from the new position.
        historyStore.save(allHistory)
    }

    // ---- Share ----------------------------------------------------------------------------

    /** Shows the share sheet and loads the apps that take the task's file. */
    fun openShareMenu(task: DownloadTask) {
        // The sheet opens empty with the loading flag set, before the slow package query.
        update { copy(shareTask = task, shareTargets = emptyList(), isLoadingShareTargets = true) }
        viewModelScope.launch {
            val targets = withContext(Dispatchers.IO) {
                // Asks the package manager for activities that take ACTION_SEND with the file's
                // mime type, leaving out this app.
                val send = Intent(Intent.ACTION_SEND).setType(mimeTypeOf(File(task.filePath)))
                context.packageManager.queryIntentActivities(send, 0)
                    .filter { it.activityInfo.packageName != context.packageName }
                    .map { info ->
                        ShareTarget(
                            label = info.loadLabel(context.packageManager).toString(),
                            packageName = info.activityInfo.packageName,
                            activityName = info.activityInfo.name,
                            iconRes = info.iconResource,
                        )
                    }
            }
            // The list is applied only while the sheet still shows the same task, so a closed or
            // switched sheet gets no stale list.
            if (uiState.value.shareTask?.id == task.id) update { copy(shareTargets = targets, isLoadingShareTargets = false) }
        }
    }

    fun dismissShareMenu() = update { copy(shareTask = null, shareTargets = emptyList(), isLoadingShareTargets = false) }

    /** The task's file as a content URI, or null (with an error notice) when it is missing. */
    private fun contentUriOf(task: DownloadTask): Uri? {
        val file = File(task.filePath)
        // A blank path or anything but a regular file gives the error notice and no uri.
        if (task.filePath.isBlank() || !file.isFile) {
            update { copy(notice = "文件不存在，无法操作") }
            return null
        }
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
    }

    /**
     * The read grant lets the receiving app open the content uri.
     */
    private fun sendIntent(task: DownloadTask, uri: Uri): Intent =
        Intent(Intent.ACTION_SEND)
            .setType(mimeTypeOf(File(task.filePath)))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TITLE, task.title)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /**
     * Launch failures, such as no app for the intent, are logged and shown as a notice instead of
     * thrown.
     */
    private fun launch(intent: Intent) {
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (error: Exception) {
            AppLogger.error("share", "startActivityFailed", error, "action" to intent.action)
            update { copy(notice = "无法打开：${error.message}") }
        }
    }

    fun shareToTarget(task: DownloadTask, target: ShareTarget) {
        val uri = contentUriOf(task) ?: return
        // The class name sends the file straight to the chosen activity, with no chooser.
        launch(sendIntent(task, uri).setClassName(target.packageName, target.activityName))
    }

    /** The system chooser over every app that takes the file. */
    fun shareTask(task: DownloadTask) {
        val uri = contentUriOf(task) ?: return
        launch(Intent.createChooser(sendIntent(task, uri), task.title))
    }

    /** Saves a copy where the gallery and file managers see it: the shared Downloads folder. */
    fun exportTask(task: DownloadTask) {
        // Only checks that the file exists, with the notice when it does not; the uri itself is
        // not used.
        contentUriOf(task) ?: return
        viewModelScope.launch {
            val notice = try {
                // The copy runs on the IO dispatcher; any exception becomes the failure notice.
                val copy = withContext(Dispatchers.IO) { copyIntoDownloads(File(task.filePath)) }
                "已保存到系统下载目录：${copy.name}"
            } catch (error: Exception) {
                AppLogger.error("share", "exportFailed", error, "taskId" to task.id)
                "保存失败：${error.message}"
            }
            update { copy(notice = notice) }
        }
    }

    fun openTaskExternally(task: DownloadTask) {
        val uri = contentUriOf(task) ?: return
        launch(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeTypeOf(File(task.filePath))).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /**
     * The source link opens in whichever app handles it; no handler gives a notice through launch.
     */
    fun openSourceLink(task: DownloadTask) = launch(Intent(Intent.ACTION_VIEW, Uri.parse(task.sourceUrl)))

    // ---- Settings -------------------------------------------------------------------------

    fun updateDefaultStorageLocation(location: StorageLocation) {
        // Stored in appSettings only; the ui state is not changed here.
        appSettings.defaultStorageLocation = location
    }
}
