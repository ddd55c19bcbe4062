package com.valvolia.mediadownloader

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// SKELETON: helper-5 replaces this file.

@Composable
internal fun SettingsScreen(
    viewModel: MediaDownloaderViewModel,
    listState: LazyListState,
    onSubPageChange: (Boolean) -> Unit,
) {
}

internal data class WebsiteLoginState(val host: String, val label: String, val isLoggedIn: Boolean)

internal fun settingsScreenRefreshLoginStates(appSettings: AppSettings, loginStates: MutableState<List<WebsiteLoginState>>) {
}

internal fun settingsScreenStartWebsiteLogin(
    websiteLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    pendingLoginTask: MutableState<DownloadTask?>,
    site: String,
) {
}
