/*
 * An in-app WebView activity that either lets the user pick a media link found on a page or only
 * log in, then returns the final page URL and its cookies to the caller. onCreate rebuilds a
 * DownloadTask from the intent extras, sets RESULT_CANCELED first, and shows WebCaptureScreen.
 * That screen's remembered states (page title, status, found links, chosen link, a manual-pick
 * flag and the current URL) are shared by the WebView factory and update blocks and by the
 * candidate panel. Links reach the list only through addMediaCandidate, which the four callback
 * classes call with their own source tag. evaluateMediaScript runs one of the two page scripts and
 * passes on only http(s) results. finishWithPage packs the result and finishes.
 */
package com.valvolia.mediadownloader

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONArray

/**
 * The page's video and audio elements (their sources too) and its og:video tags, as a JSON array;
 * evaluateJavascript hands the array back already JSON-encoded.
 */
private const val DOM_MEDIA_SCRIPT = """(function(){var u=[];
document.querySelectorAll('video,audio,source').forEach(function(e){u.push(e.currentSrc||'',e.src||'');});
document.querySelectorAll('meta[property^="og:video"]').forEach(function(m){u.push(m.content||'');});
return u;})()"""

/**
 * Starts the page's first video, muted so autoplay is allowed, and reports its link the same way.
 * Douyin only names the real stream once playback starts.
 */
private const val PLAYBACK_MEDIA_SCRIPT = """(function(){var v=document.querySelector('video');
if(!v)return [];v.muted=true;var p=v.play();if(p&&p.catch)p.catch(function(){});
return [v.currentSrc||'',v.src||''];})()"""

/**
 * The in-app browser: media capture for a task (allowMediaCapture) or a website login.
 */
class WebCaptureActivity : ComponentActivity() {
    /**
     * The task and mode are rebuilt here from the extras that intent() writes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings through orEmpty. Only id, title and sourceUrl make
        // the round trip, and stage is always AwaitingMediaCapture.
        val task = DownloadTask(
            id = intent.getStringExtra(DownloadServiceContract.EXTRA_TASK_ID).orEmpty(),
            title = intent.getStringExtra(DownloadServiceContract.EXTRA_TITLE).orEmpty(),
            sourceUrl = intent.getStringExtra(DownloadServiceContract.EXTRA_URL).orEmpty(),
            stage = DownloadStage.AwaitingMediaCapture,
        )
        // Without the extra the screen runs in login mode.
        val allowMediaCapture = intent.getBooleanExtra(EXTRA_ALLOW_MEDIA_CAPTURE, false)
        // Closing (button or back) without a choice answers RESULT_CANCELED: the task is cancelled.
        setResult(RESULT_CANCELED)
        // brandGreen is the primary colour, so the buttons use it.
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = brandGreen)) {
                // onClose is bare finish, which leaves the RESULT_CANCELED set above.
                WebCaptureScreen(
                    task = task,
                    allowMediaCapture = allowMediaCapture,
                    onClose = ::finish,
                    onDone = { mediaUrl, pageUrl -> finishWithPage(task.id, mediaUrl, pageUrl) },
                )
            }
        }
    }

    /**
     * Answers with the page the user ended on and its cookies, so the download (or every later
     * request to that site) is sent as this browser was; mediaUrl is null for a login.
     */
    private fun finishWithPage(taskId: String, mediaUrl: String?, pageUrl: String) {
        // getCookie returns null when the URL has no cookies. The extra is then present but null.
        val data = Intent()
            .putExtra(DownloadServiceContract.EXTRA_TASK_ID, taskId)
            .putExtra(EXTRA_PAGE_URL, pageUrl)
            .putExtra(EXTRA_COOKIE, CookieManager.getInstance().getCookie(pageUrl))
        // A login leaves EXTRA_MEDIA_URL out entirely, so the caller's lookup of it yields null.
        if (mediaUrl != null) data.putExtra(EXTRA_MEDIA_URL, mediaUrl)
        AppLogger.event("cookie", "captureFinished", "taskId" to taskId, "pageUrl" to pageUrl, "mediaUrl" to mediaUrl)
        // The result is set before finish, so it is what the caller receives.
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * The extra keys for this screen's input and result, shared with the callers.
     */
    companion object {
        const val EXTRA_ALLOW_MEDIA_CAPTURE = "allow_media_capture"
        const val EXTRA_MEDIA_URL = "media_url"
        const val EXTRA_PAGE_URL = "page_url"
        const val EXTRA_COOKIE = "cookie"

        /**
         * Writes exactly the extras onCreate reads back. A new field must be added in both places.
         */
        fun intent(context: Context, task: DownloadTask, allowMediaCapture: Boolean): Intent =
            Intent(context, WebCaptureActivity::class.java)
                .putExtra(DownloadServiceContract.EXTRA_TASK_ID, task.id)
                .putExtra(DownloadServiceContract.EXTRA_TITLE, task.title)
                .putExtra(DownloadServiceContract.EXTRA_URL, task.sourceUrl)
                .putExtra(EXTRA_ALLOW_MEDIA_CAPTURE, allowMediaCapture)
    }
}

/**
 * The page with its title and load status above it and, when capturing, the media found on it
 * below; onDone takes the chosen media link (null for a login) and the page's URL.
 */
@Composable
private fun WebCaptureScreen(
    task: DownloadTask,
    allowMediaCapture: Boolean,
    onClose: () -> Unit,
    onDone: (String?, String) -> Unit,
) {
    // Stays blank until WebCaptureChromeClient receives a non-blank title; the header shows the
    // task title until then.
    val capturedPageTitle = remember { mutableStateOf("") }
    // Nullable: null hides the status line below the header.
    val pageStatus = remember { mutableStateOf<String?>("正在加载页面") }
    // The found links in order of discovery, without duplicates (see addMediaCandidate).
    val capturedMediaUrls = remember { mutableStateOf(emptyList<String>()) }
    // Once true, addMediaCandidate no longer picks a link on its own.
    val manuallySelectedMedia = remember { mutableStateOf(false) }
    // The link the download button sends. Its null value disables that button.
    val selectedMediaUrl = remember { mutableStateOf<String?>(null) }
    // Starts at the task's link. Its value when a button is tapped is what onDone receives as the
    // page URL.
    val currentUrl = remember { mutableStateOf(task.sourceUrl) }
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title takes the remaining width and is cut to one line, so the close button
                // stays visible.
                Text(
                    text = capturedPageTitle.value.ifBlank { task.title },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                IconButton(onClick = onClose) {
                    Icon(Icons.Rounded.Close, contentDescription = "关闭")
                }
            }
            pageStatus.value?.let { status ->
                Text(
                    text = status,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // AndroidView calls factory once to build the WebView. It calls update after that and
            // again when state that update reads changes.
            AndroidView(
                factory = WebViewFactory(task, capturedPageTitle, pageStatus, allowMediaCapture, capturedMediaUrls, manuallySelectedMedia, selectedMediaUrl, currentUrl),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                update = WebViewInitializer(task, allowMediaCapture, capturedMediaUrls, manuallySelectedMedia, selectedMediaUrl),
            )
            // Capture mode offers a choice of link; login mode offers only a finish button.
            if (allowMediaCapture) {
                MediaCandidatePanel(capturedMediaUrls.value, manuallySelectedMedia, selectedMediaUrl)
                // enabled already needs a selection, and the onClick checks for null again before
                // calling onDone.
                Button(
                    onClick = { selectedMediaUrl.value?.let { onDone(it, currentUrl.value) } },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    enabled = selectedMediaUrl.value != null,
                ) {
                    Text("下载所选视频")
                }
            } else {
                // Always enabled: a login is finished by the user's own judgment and passes no
                // media link.
                Button(
                    onClick = { onDone(null, currentUrl.value) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Text("完成登录")
                }
            }
        }
    }
}

/**
 * The media found so far: a summary with a compact menu of them, and one row per link.
 */
@Composable
private fun MediaCandidatePanel(
    candidates: List<String>,
    manuallySelectedMedia: MutableState<Boolean>,
    selectedMediaUrl: MutableState<String?>,
) {
    // With no links yet there is only a hint, and the early return skips the menu state.
    if (candidates.isEmpty()) {
        Text(
            text = "尚未发现视频，请在页面中播放视频",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        return
    }
    // This state exists only after the first link has been found.
    val menuExpanded = remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The count is of distinct links.
        Text(
            text = "已发现 ${candidates.size} 个视频",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
        )
        // The Box anchors the DropdownMenu to the button.
        Box {
            // The button shows the chosen link's title, or a prompt while nothing is chosen.
            TextButton(onClick = { menuExpanded.value = true }) {
                Text(
                    text = selectedMediaUrl.value?.let(::mediaCandidateTitle) ?: "选择视频",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // A tap outside closes the menu without changing the choice.
            DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                // Each item selects its link and then closes the menu.
                candidates.forEach { url ->
                    val select = SelectMediaFromListAction(url, manuallySelectedMedia, selectedMediaUrl)
                    DropdownMenuItem(
                        text = { Text(mediaCandidateTitle(url), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        onClick = {
                            select()
                            menuExpanded.value = false
                        },
                    )
                }
            }
        }
    }
    // The list is capped at 200 dp, so the weighted WebView above keeps most of the screen.
    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp)) {
        // The link itself is the key. This works because addMediaCandidate never adds a link
        // twice; a repeated key would break the lazy list.
        items(candidates, key = { it }) { url ->
            Box(modifier = Modifier.clickable(onClick = SelectMediaAction(url, manuallySelectedMedia, selectedMediaUrl))) {
                MediaCandidateRow(
                    selected = url == selectedMediaUrl.value,
                    manuallySelectedMedia = manuallySelectedMedia,
                    selectedMediaUrl = selectedMediaUrl,
                    mediaUrl = url,
                )
            }
        }
    }
}

/** Shows the page's own title in the header once the page names it. */
internal class WebCaptureChromeClient(private val capturedPageTitle: MutableState<String>) : WebChromeClient() {
    /**
     * A null or blank title is ignored, so the last real title stays in the header.
     */
    override fun onReceivedTitle(view: WebView?, title: String?) {
        if (!title.isNullOrBlank()) capturedPageTitle.value = title
        super.onReceivedTitle(view, title)
    }
}

/**
 * Lists a media link found on the page, once. Until the user picks one by hand the first link
 * found stays chosen; a pick by hand is never replaced.
 */
internal fun addMediaCandidate(
    allowMediaCapture: Boolean,
    task: DownloadTask,
    capturedMediaUrls: MutableState<List<String>>,
    manuallySelectedMedia: MutableState<Boolean>,
    selectedMediaUrl: MutableState<String?>,
    url: String,
    source: String,
) {
    // Skipped in login mode or when the link is already listed.
    if (!allowMediaCapture || url in capturedMediaUrls.value) return
    // A new list is assigned rather than changed in place, so Compose sees the change and redraws
    // the panel.
    capturedMediaUrls.value = capturedMediaUrls.value + url
    // For example: with nothing chosen, link A is added and chosen. When B is added, A stays
    // chosen. After a manual pick, nothing found later takes over.
    if (!manuallySelectedMedia.value && selectedMediaUrl.value == null) selectedMediaUrl.value = url
    AppLogger.event(
        "cookie",
        "mediaCandidateAdded",
        "source" to source,
        "taskId" to task.id,
        "url" to url,
        "count" to capturedMediaUrls.value.size,
    )
}

/** Runs a script that returns an array of links and calls back each http(s) one. */
private fun WebView.evaluateMediaScript(script: String, callback: (String) -> Unit) {
    // The WebView calls the callback on the UI thread, so the state writes in addMediaCandidate
    // happen on that thread.
    evaluateJavascript(script) { result ->
        // A script error or a page without a result gives "null", which is no array.
        val urls = runCatching { JSONArray(result) }.getOrNull() ?: return@evaluateJavascript
        // Links are handed on one at a time, in script order.
        for (index in 0 until urls.length()) {
            // optString gives a string even for a non-string entry.
            val url = urls.optString(index)
            // This drops the empty strings the scripts push for missing sources, as well as blob:
            // and data: links.
            if (url.startsWith("http://") || url.startsWith("https://")) callback(url)
        }
    }
}

/**
 * Collects from the DOM script: media elements, their sources and og:video tags.
 */
internal fun WebView.collectDomVideoCandidates(callback: (String) -> Unit) {
    evaluateMediaScript(DOM_MEDIA_SCRIPT, callback)
}

/**
 * Runs the playback script, which starts the first video muted, and collects its links.
 */
internal fun WebView.requestDouyinVideoPlaybackAndCollect(callback: (String) -> Unit) {
    evaluateMediaScript(PLAYBACK_MEDIA_SCRIPT, callback)
}

/**
 * Adds a found link with the source tag "override-dom". The four callback classes differ only in
 * this tag.
 */
internal class OverrideDomCandidateCallback(
    private val allowMediaCapture: Boolean,
    private val task: DownloadTask,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Passes every field and the link straight to addMediaCandidate.
     */
    override fun invoke(url: String) =
        addMediaCandidate(allowMediaCapture, task, capturedMediaUrls, manuallySelectedMedia, selectedMediaUrl, url, "override-dom")
}

/**
 * Adds a found link with the source tag "override-playback".
 */
internal class OverridePlaybackCallback(
    private val allowMediaCapture: Boolean,
    private val task: DownloadTask,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Passes every field and the link straight to addMediaCandidate.
     */
    override fun invoke(url: String) =
        addMediaCandidate(allowMediaCapture, task, capturedMediaUrls, manuallySelectedMedia, selectedMediaUrl, url, "override-playback")
}

/**
 * Adds a found link with the source tag "dom".
 */
internal class PageFinishedDomCallback(
    private val allowMediaCapture: Boolean,
    private val task: DownloadTask,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Passes every field and the link straight to addMediaCandidate.
     */
    override fun invoke(url: String) =
        addMediaCandidate(allowMediaCapture, task, capturedMediaUrls, manuallySelectedMedia, selectedMediaUrl, url, "dom")
}

/**
 * Adds a found link with the source tag "playback".
 */
internal class PageFinishedPlaybackCallback(
    private val allowMediaCapture: Boolean,
    private val task: DownloadTask,
    private val capturedMediaUrls: MutableState<List<String>>,
    private val manuallySelectedMedia: MutableState<Boolean>,
    private val selectedMediaUrl: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Passes every field and the link straight to addMediaCandidate.
     */
    override fun invoke(url: String) =
        addMediaCandidate(allowMediaCapture, task, capturedMediaUrls, manuallySelectedMedia, selectedMediaUrl, url, "playback")
}
