/*
 * Builds the settings tab as one AnimatedContent keyed on a single activePage state, which every
 * Open and Close callable writes; a LaunchedEffect turns each change into a true or false report
 * through onSubPageChange. A storage choice moves from a StoragePage row to a dialog draft and
 * then to onSave. Custom goes through the folder picker, whose result stores the URI, while other
 * locations are saved directly. A site login first sets pendingLoginTask and then launches the
 * in-app browser. The result callback reads that task, saves the cookie by host, clears the task
 * and rebuilds loginStates. Format and network choices are written straight to AppSettings.
 */
package com.valvolia.mediadownloader

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

/** The platforms the link tests in MediaUrls.kt name, as label and host. */
private val KNOWN_SITES = listOf(
    "抖音" to "douyin.com",
    "Threads" to "threads.net",
    "Pornhub" to "pornhub.com",
)

/** Leaves room below a list's last row for the floating bottom bar. */
internal val FLOATING_BAR_SPACE = 110.dp

/**
 * The settings tab: the main page and its five sub-pages, which slide over it. Whether a sub-page
 * is open is reported through onSubPageChange, so the app hides its brand bar and bottom bar.
 */
@Composable
internal fun SettingsScreen(
    viewModel: MediaDownloaderViewModel,
    listState: LazyListState,
    onSubPageChange: (Boolean) -> Unit,
) {
    val appSettings = viewModel.appSettings
    val context = LocalContext.current
    // The only switch between the main list and the sub-pages; every Open and Close callable
    // writes it, and AnimatedContent slides on its changes.
    val activePage = remember { mutableStateOf(SettingsSubPage.Main) }
    // Seeded once from appSettings; after each updateStorageLocation call below, the same value is
    // also set here so the main row's label follows.
    val storageLocation = remember { mutableStateOf(appSettings.defaultStorageLocation) }
    // Starts empty and is filled only by settingsScreenRefreshLoginStates; it is called here after
    // each login result, and the opener and cookie delete for website logins also get this state.
    val loginStates = remember { mutableStateOf(emptyList<WebsiteLoginState>()) }
    // Holds the login in flight between settingsScreenStartWebsiteLogin and the browser result;
    // while it is null, the result callback does nothing.
    val pendingLoginTask = remember { mutableStateOf<DownloadTask?>(null) }
    // Keyed on viewModel, so a new view model gets a new callable instead of one bound to the old.
    val updateStorageLocation = remember(viewModel) { SettingsScreenUpdateStorageLocation(viewModel) }

    // Keyed on the page, so the report runs once per page change rather than on each
    // recomposition: Main to Storage sends true, and back to Main sends false.
    LaunchedEffect(activePage.value) {
        onSubPageChange(activePage.value != SettingsSubPage.Main)
    }

    // The picked folder is kept with a lasting permission; a cancelled picker keeps the old choice.
    val documentTreeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The grant can be refused; that is only logged, and the URI is still stored below, so the
        // choice goes ahead without a lasting permission.
        try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        } catch (error: SecurityException) {
            AppLogger.warn("settings", "persistableUriPermissionDenied", "uri" to uri, "error" to error.message)
        }
        // The URI string is written before updateStorageLocation, so Custom already has its folder
        // when it is selected.
        appSettings.customStorageUri = uri.toString()
        updateStorageLocation(StorageLocation.Custom)
        // Mirrors the saved choice into local state, so the main row shows Custom.
        storageLocation.value = StorageLocation.Custom
    }
    // The browser may close without handing a cookie back; the login it made is still in the
    // WebView's cookie store.
    val websiteLoginLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val task = pendingLoginTask.value ?: return@rememberLauncherForActivityResult
        // With no host found for the URL, the cookie is not saved, but the task is still cleared
        // below.
        val host = AppSettings.hostOf(task.sourceUrl)
        // A cookie handed back in the result's extra wins; the WebView store is read for the same
        // URL only when that extra is absent.
        val cookie = result.data?.getStringExtra(WebCaptureActivity.EXTRA_COOKIE)
            ?: CookieManager.getInstance().getCookie(task.sourceUrl)
        // A null or blank cookie is not saved, so closing the browser without logging in leaves
        // the host as it was.
        if (host != null && !cookie.isNullOrBlank()) appSettings.saveCookieForHost(host, cookie)
        // Cleared after each result, so a later result with no login started stops at the top of
        // this callback.
        pendingLoginTask.value = null
        // Rebuilds the list so the row shows its new login state at once.
        settingsScreenRefreshLoginStates(appSettings, loginStates)
    }

    AnimatedContent(
        targetState = activePage.value,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = SettingsScreenTransition,
        label = "settings-sub-page",
    ) { page ->
        when (page) {
            // Only the main page uses the hoisted listState, so its scroll position is kept while
            // sub-pages are open.
            SettingsSubPage.Main -> LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
                // The brand bar overlays this tab, so the list starts below it.
                contentPadding = PaddingValues(
                    top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 64.dp,
                    bottom = FLOATING_BAR_SPACE,
                ),
            ) {
                // The value shown is the local storageLocation label, which the picker and onSave
                // keep in step.
                item { SettingsRow("存储位置", storageLocation.value.label, SettingsScreenOpenStorage(activePage)) }
                item { SettingsRow("支持的网站", null, SettingsScreenOpenSupportedSites(activePage)) }
                item { SettingsRow("网站登录", null, SettingsScreenOpenWebsiteLogins(appSettings, loginStates, activePage)) }
                item { SettingsRow("格式偏好", null, SettingsScreenOpenFormatPreference(activePage)) }
                item { SettingsRow("网络设置", null, SettingsScreenOpenNetworkPreference(activePage)) }
                // The only row without a click; it shows the placeholder text while engineVersion
                // is blank.
                item { SettingsRow("引擎版本", viewModel.uiState.value.engineVersion.ifBlank { "读取中" }, null) }
            }
            // The page gets the state itself, so its rows mark the saved location.
            SettingsSubPage.Storage -> StoragePage(
                onBack = SettingsScreenCloseStorage(activePage),
                current = storageLocation,
                onSave = { location ->
                    // Custom needs its folder first; the picker's result saves it.
                    if (location == StorageLocation.Custom) {
                        // Nothing is written on this path; the old location stays marked until a
                        // folder comes back from the picker.
                        SettingsScreenOpenDocumentTree(documentTreeLauncher).invoke()
                    } else {
                        // Other locations are saved first and then mirrored into local state for
                        // the main row.
                        updateStorageLocation(location)
                        storageLocation.value = location
                    }
                },
            )
            SettingsSubPage.SupportedSites -> SubPage("支持的网站", SettingsScreenCloseSupportedSites(activePage)) {
                // Each known pair becomes a row with the host as its value and no click.
                items(KNOWN_SITES) { (label, host) -> SettingsRow(label, host, null) }
                // A last, unclickable row for media links on any web page.
                item { SettingsRow("任意网页中的视频/音频链接", null, null) }
            }
            SettingsSubPage.WebsiteLogins -> SubPage("网站登录", SettingsScreenCloseWebsiteLogins(activePage)) {
                // The rows call login with their siteUrl and deleteCookie with their whole state.
                val login = SettingsScreenWebsiteLogin(websiteLoginLauncher, context, pendingLoginTask)
                val deleteCookie = SettingsScreenDeleteCookie(appSettings, loginStates)
                // Keyed by host; known hosts are filtered out of the others when the list is
                // built, so no known host appears twice.
                items(loginStates.value, key = { it.host }) { state ->
                    WebsiteLoginRow(state, onLogin = { login(state.siteUrl) }, onLogout = { deleteCookie(state) })
                }
            }
            SettingsSubPage.FormatPreference -> SubPage("格式偏好", SettingsScreenCloseFormatPreference(activePage)) {
                item {
                    // Each group starts from the stored value and writes a new pick straight back;
                    // the first part of each pair is what is stored, and the second is only its
                    // label.
                    PreferenceGroup("视频格式", listOf("mp4" to "MP4", "webm" to "WebM"), appSettings.videoFormat) {
                        appSettings.videoFormat = it
                    }
                }
                item {
                    PreferenceGroup("音频格式", listOf("m4a" to "M4A", "mp3" to "MP3"), appSettings.audioFormatPreferred) {
                        appSettings.audioFormatPreferred = it
                    }
                }
                item {
                    PreferenceGroup("音质", listOf("high" to "高音质", "low" to "低音质"), appSettings.audioQuality) {
                        appSettings.audioQuality = it
                    }
                }
            }
            SettingsSubPage.NetworkPreference -> SubPage("网络设置", SettingsScreenCloseNetworkPreference(activePage)) {
                item {
                    // Options are built from the seconds, so 30 becomes the pair 30 to "30 秒" and
                    // the stored value stays an Int.
                    PreferenceGroup("请求超时", listOf(15, 30, 60).map { it to "$it 秒" }, appSettings.networkTimeoutSeconds) {
                        appSettings.networkTimeoutSeconds = it
                    }
                }
            }
        }
    }
}

/**
 * One site of the login list. siteUrl is the page the in-app browser opens to log in.
 */
internal data class WebsiteLoginState(val host: String, val label: String, val siteUrl: String, val isLoggedIn: Boolean)

/**
 * The known platforms, then every other host a cookie is kept for; a host is logged in while a
 * cookie is kept for it.
 */
internal fun settingsScreenRefreshLoginStates(appSettings: AppSettings, loginStates: MutableState<List<WebsiteLoginState>>) {
    val known = KNOWN_SITES.map { (label, host) ->
        WebsiteLoginState(host, label, "https://www.$host/", appSettings.cookieForHost(host) != null)
    }
    val others = appSettings.cookieHosts()
        .filter { host -> known.none { it.host == host } }
        .map { host -> WebsiteLoginState(host, host, "https://$host/", true) }
    /**
     * Known sites come first, in KNOWN_SITES order, followed by the others in cookieHosts order.
     */
    loginStates.value = known + others
}

/**
 * Opens the site in the in-app browser without media capture. The task only carries the site to
 * the browser; it stays pending until the browser's result arrives.
 */
internal fun settingsScreenStartWebsiteLogin(
    websiteLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    pendingLoginTask: MutableState<DownloadTask?>,
    site: String,
) {
    // Each login gets a fresh random id; the title falls back to the whole site string when hostOf
    // returns null.
    val task = DownloadTask(id = UUID.randomUUID().toString(), title = AppSettings.hostOf(site) ?: site, sourceUrl = site)
    // Set before the launch, so the result callback finds the task it reads.
    pendingLoginTask.value = task
    websiteLoginLauncher.launch(WebCaptureActivity.intent(context, task, allowMediaCapture = false))
}

/** A main-page style row: title, an optional value on the right, clickable when onClick is set. */
@Composable
private fun SettingsRow(title: String, value: String?, onClick: (() -> Unit)?) {
    // Without onClick, the row adds no click handling, so value-only rows cannot be tapped.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes the spare width, pushing the value to the right edge.
        Text(title, modifier = Modifier.weight(1f), fontSize = 16.sp)
        if (value != null) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    }
}

/** A sub-page: its header with the back arrow, and a list; the system back goes where the arrow goes. */
@Composable
private fun SubPage(title: String, onBack: () -> Unit, content: LazyListScope.() -> Unit) {
    // Registered only while a sub-page is composed, so the main page has no such handler.
    BackHandler(onBack = onBack)
    // Sub-pages cover the spot where the brand bar is, so they pad for the status bar themselves
    // instead of adding the 64 dp used on Main.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "返回")
            }
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        // The list fills the height left under the 56 dp header.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp), content = content)
    }
}

/**
 * The storage locations; tapping one opens the dialog with it as the draft, and only the dialog's
 * confirm saves.
 */
@Composable
private fun StoragePage(onBack: () -> Unit, current: MutableState<StorageLocation>, onSave: (StorageLocation) -> Unit) {
    // Seeded from current once; each row tap then overwrites it, so the dialog always opens on the
    // tapped row.
    val draft = remember { mutableStateOf(current.value) }
    val showDialog = remember { mutableStateOf(false) }
    SubPage("存储位置", onBack) {
        // Rows mark current, not the draft, so the list stays on the saved choice during the
        // dialog and after a cancel.
        items(StorageLocation.entries) { location ->
            StorageLocationRow(location, selected = location == current.value) {
                draft.value = location
                showDialog.value = true
            }
        }
    }
    if (showDialog.value) {
        // The lambda closes the dialog before passing the location to onSave, so the dialog is
        // already shut when the folder picker opens for Custom.
        val save = StorageLocationDialogSave({ location -> showDialog.value = false; onSave(location) }, draft)
        AlertDialog(
            onDismissRequest = { showDialog.value = false },
            title = { Text("存储位置") },
            text = {
                Column {
                    // Dialog rows only move the draft; nothing is saved until confirm.
                    StorageLocation.entries.forEach { location ->
                        StorageLocationRow(location, selected = location == draft.value) { draft.value = location }
                    }
                }
            },
            confirmButton = { TextButton(onClick = save) { Text("确定", color = brandGreen) } },
            dismissButton = { TextButton(onClick = { showDialog.value = false }) { Text("取消") } },
        )
    }
}

/**
 * A radio row for one storage location with its label and description; the whole row is the
 * selectable target.
 */
@Composable
private fun StorageLocationRow(location: StorageLocation, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onClick leaves clicks to the row's selectable, so the radio and the row act as
        // one control.
        RadioButton(selected = selected, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = brandGreen))
        Column(modifier = Modifier.padding(start = 12.dp)) {
            Text(location.label, fontSize = 16.sp)
            Text(location.description, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A site row whose button reads logout for a logged-in host and login otherwise, with the status
 * colored to match.
 */
@Composable
private fun WebsiteLoginRow(state: WebsiteLoginState, onLogin: () -> Unit, onLogout: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(state.label, fontSize = 16.sp)
            Text(
                if (state.isLoggedIn) "${state.host} · 已登录" else "${state.host} · 未登录",
                fontSize = 13.sp,
                color = if (state.isLoggedIn) brandGreen else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (state.isLoggedIn) {
            TextButton(onClick = onLogout) { Text("退出") }
        } else {
            TextButton(onClick = onLogin) { Text("登录", color = brandGreen) }
        }
    }
}

/**
 * A titled group of radio rows over one setting. The choice is written to AppSettings at once;
 * the local state only redraws the rows.
 */
@Composable
private fun <T> PreferenceGroup(title: String, options: List<Pair<T, String>>, initial: T, onSelect: (T) -> Unit) {
    // Remembered once, so a later change to initial is not picked up. It is set before onSelect on
    // each tap, so the rows redraw whatever onSelect does.
    val selected = remember { mutableStateOf(initial) }
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(
            title,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            color = brandGreen,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        options.forEach { (value, label) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(
                        selected = value == selected.value,
                        role = Role.RadioButton,
                        onClick = {
                            selected.value = value
                            onSelect(value)
                        },
                    )
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // As in StorageLocationRow, the radio has no click of its own; the row's
                // selectable handles it.
                RadioButton(selected = value == selected.value, onClick = null, colors = RadioButtonDefaults.colors(selectedColor = brandGreen))
                Text(label, modifier = Modifier.padding(start = 12.dp), fontSize = 16.sp)
            }
        }
    }
}
