package com.valvolia.mediadownloader

import androidx.compose.runtime.State

/**
 * The three bottom-bar tabs; their ordinals drive the slide between the tab pages.
 */
enum class AppTab {
    Home,
    History,
    Settings
}

/**
 * One platform chip of the history filter. The key is what setHistoryFilters receives.
 */
data class HistoryFilterChip(val key: String, val label: String)

data class MediaDownloaderUiState(
    val selectedTab: AppTab = AppTab.Home,
    val urlInput: String = "",
    val activeTask: DownloadTask? = null,
    val recentTasks: List<DownloadTask> = emptyList(),
    val history: List<DownloadTask> = emptyList(),
    val hasMoreHistory: Boolean = false,
    val availableFilterChips: List<HistoryFilterChip> = emptyList(),
    val playerTask: DownloadTask? = null,
    val shareTask: DownloadTask? = null,
    val shareTargets: List<ShareTarget> = emptyList(),
    val isLoadingShareTargets: Boolean = false,
    val notice: String? = null,
    val engineVersion: String = "",
)

internal fun readMediaDownloaderUiState(state: State<MediaDownloaderUiState>): MediaDownloaderUiState = state.value

internal fun readRetainedPlayerTask(state: State<DownloadTask?>): DownloadTask? = state.value

internal fun readPlayerVisible(state: State<Boolean>): Boolean = state.value
