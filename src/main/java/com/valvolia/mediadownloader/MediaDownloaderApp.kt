/*
 * Hosts the app's root composable, which reads the view model's ui state and keeps the UI state
 * that the top bar, the tab content and the overlays share: list scroll positions, multi-select,
 * filters, brand collapse and the shown notice. The player overlay is driven by a
 * MutableTransitionState. Each recomposition derives a phase (Open, Idle, Entering, Exiting) from
 * it and hands that phase to both the tab content and the player, so their shared-bounds morph
 * agrees. The player's task is kept until the phase is back at Idle. A task waiting for media
 * capture opens the in-app browser once per task id, and the result goes back through
 * onMediaCaptured. LaunchOverlay is composed last, so it draws above everything until its
 * animation removes it.
 */
package com.valvolia.mediadownloader

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsControllerCompat
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.delay

/**
 * How long a notice other than the resolving one stays on screen before the view model is asked to
 * dismiss it.
 */
private const val NOTICE_VISIBLE_MS = 2600L

/**
 * The whole app: brand bar, the three tabs with the bottom bar and notice, the player and share
 * sheet overlays, the in-app browser for media capture, and the launch overlay.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun MediaDownloaderApp(viewModel: MediaDownloaderViewModel) {
    // The State object itself is handed to the top bar, the content and the share sheet so they
    // read it where they use it. Reading its value here subscribes this composable to every ui
    // state change.
    val uiState = viewModel.uiState
    val state = uiState.value
    val context = LocalContext.current
    // The brand bar collapses over 48dp of scroll; at density 3 that is 144px.
    val brandCollapseRangePx = with(LocalDensity.current) { 48.dp.toPx() }
    // Shared between the nested scroll connection, which writes it, and the top bar, which
    // receives it. It is remembered without a key, so the collapse amount survives a change of
    // range.
    val activeBrandCollapsePx = remember { mutableFloatStateOf(0f) }
    // Keyed on the range, so a density change builds a new connection over the same float state.
    val brandNestedScrollConnection = remember(brandCollapseRangePx) { BrandNestedScrollConnection(activeBrandCollapsePx, brandCollapseRangePx) }
    val hazeState = remember { HazeState() }
    // One list state per tab, remembered at this level, so each tab keeps its scroll position
    // while another tab is shown.
    val homeListState = rememberLazyListState()
    val historyListState = rememberLazyListState()
    val settingsListState = rememberLazyListState()
    // Multi-select, the selection and the filter state are shared between the top bar and the tab
    // content, which both receive the same MutableState objects.
    val isMultiSelectActive = remember { mutableStateOf(false) }
    val selectedTaskIds = remember { mutableStateOf(emptySet<String>()) }
    val isFilterExpanded = remember { mutableStateOf(false) }
    val selectedFilterKeys = remember { mutableStateOf(emptySet<String>()) }
    val showBatchDeleteConfirm = remember { mutableStateOf(false) }
    val isSettingsSubPageActive = remember { mutableStateOf(false) }
    val visibleNotice = remember { mutableStateOf<String?>(null) }
    // Set by the content to the list that opened the player, and used below to decide which list
    // may claim the shared element.
    val playerTransitionSource = remember { mutableStateOf<PlayerTransitionSource?>(null) }
    // The player keeps its task through the exit animation, after the ui state dropped it.
    val retainedPlayerTask = remember { mutableStateOf<DownloadTask?>(null) }
    val playerVisible = remember { mutableStateOf(false) }
    val playerVisibleState = remember { MutableTransitionState(false) }

    // Keyed on the notice, so a different notice cancels the pending delay and restarts the
    // countdown. The same notice set again does not restart it.
    LaunchedEffect(state.notice) {
        visibleNotice.value = state.notice
        // The resolving notice stays until the formats arrive.
        if (state.notice != null && state.notice != RESOLVING_NOTICE) {
            delay(NOTICE_VISIBLE_MS)
            viewModel.dismissNotice()
        }
    }

    // Assigned during composition but only from a non-null task, so when playerTask turns null the
    // last task stays for the exit animation.
    if (state.playerTask != null) retainedPlayerTask.value = state.playerTask
    playerVisible.value = state.playerTask != null
    // Setting the target starts the transition; currentState only catches up when
    // AnimatedVisibility finishes animating.
    playerVisibleState.targetState = playerVisible.value
    // Tracing a close: the target becomes false while the current state is still true and not
    // idle, which gives Exiting. Once the fade ends, the state is idle with current false, which
    // gives Idle. An open runs the other way, through Entering to Open.
    val playerTransitionPhase = when {
        playerVisibleState.isIdle && playerVisibleState.currentState -> PlayerTransitionPhase.Open
        playerVisibleState.isIdle -> PlayerTransitionPhase.Idle
        playerVisibleState.targetState -> PlayerTransitionPhase.Entering
        else -> PlayerTransitionPhase.Exiting
    }
    // Clearing only at Idle keeps the task through Entering, Open and Exiting.
    if (playerTransitionPhase == PlayerTransitionPhase.Idle) retainedPlayerTask.value = null
    // Empty when no task is retained, which the content receives as "no shared element".
    val sharedTaskId = retainedPlayerTask.value?.id.orEmpty()

    // A page with no media the engine can name opens the in-app browser on it.
    val captureTask = state.activeTask?.takeIf { it.stage == DownloadStage.AwaitingMediaCapture }
    // The callback reads the live ui state rather than captureTask, since it runs after the
    // browser returns. If there is no active task by then, the result is dropped. A cancelled
    // result gives null data, so onMediaCaptured gets a null media url, an empty page url and a
    // null cookie.
    val captureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data?.takeIf { result.resultCode == Activity.RESULT_OK }
        val taskId = viewModel.uiState.value.activeTask?.id ?: return@rememberLauncherForActivityResult
        viewModel.onMediaCaptured(
            taskId,
            data?.getStringExtra(WebCaptureActivity.EXTRA_MEDIA_URL),
            data?.getStringExtra(WebCaptureActivity.EXTRA_PAGE_URL).orEmpty(),
            data?.getStringExtra(WebCaptureActivity.EXTRA_COOKIE),
        )
    }
    // Keyed on the task id, so the browser launches once per capture task; recompositions with the
    // same task do not launch it again.
    LaunchedEffect(captureTask?.id) {
        captureTask?.let { captureLauncher.launch(WebCaptureActivity.intent(context, it, allowMediaCapture = true)) }
    }

    // The settings sub-page flag counts only while Settings is the selected tab, so a flag left
    // set does not change the top bar on other tabs.
    val isSubPageActive = state.selectedTab == AppTab.Settings && isSettingsSubPageActive.value
    // The shared transition scope lets the list rows and the player morph between the same bounds
    // keys.
    SharedTransitionLayout(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The shared task id goes only to the list named by playerTransitionSource; the other
            // list gets an empty id, so exactly one element claims the player's key.
            Scaffold(
                topBar = {
                    MediaDownloaderAppTopBar(
                        isSubPageActive,
                        activeBrandCollapsePx,
                        brandCollapseRangePx,
                        uiState,
                        isFilterExpanded,
                        selectedFilterKeys,
                        isMultiSelectActive,
                    ).invoke()
                },
                content = MediaDownloaderAppContent(
                    isSubPageActive = isSubPageActive,
                    brandNestedScrollConnection = brandNestedScrollConnection,
                    hazeState = hazeState,
                    viewModel = viewModel,
                    uiState = uiState,
                    homeListState = homeListState,
                    sharedTransitionScope = this@SharedTransitionLayout,
                    activeTaskSharedTaskId = if (playerTransitionSource.value == PlayerTransitionSource.ActiveTask) sharedTaskId else "",
                    historySharedTaskId = if (playerTransitionSource.value == PlayerTransitionSource.History) sharedTaskId else "",
                    playerTransitionPhase = playerTransitionPhase,
                    playerTransitionSource = playerTransitionSource,
                    historyListState = historyListState,
                    isMultiSelectActive = isMultiSelectActive,
                    selectedTaskIds = selectedTaskIds,
                    isFilterExpanded = isFilterExpanded,
                    selectedFilterKeys = selectedFilterKeys,
                    showBatchDeleteConfirm = showBatchDeleteConfirm,
                    settingsListState = settingsListState,
                    isSettingsSubPageActive = isSettingsSubPageActive,
                    visibleNotice = visibleNotice,
                ),
            )
            // The overlays' content classes are called from lambdas: a class implementing a
            // @Composable function type gets no bridge for the erased Function3.invoke, so
            // AnimatedVisibility cannot call it directly.
            AnimatedVisibility(
                visibleState = playerVisibleState,
                enter = fadeIn(tween(220)),
                exit = fadeOut(tween(220)),
                content = { PlayerVisibilityContent(retainedPlayerTask, this@SharedTransitionLayout, playerTransitionPhase, viewModel, playerVisible).invoke(this) },
            )
            // The share sheet follows state.shareTask directly, fading in while sliding up from a
            // third of its own height.
            AnimatedVisibility(
                visible = state.shareTask != null,
                enter = fadeIn() + slideInVertically { it / 3 },
                exit = fadeOut() + slideOutVertically { it / 3 },
                content = { ShareSheetVisibilityContent(state.shareTask, viewModel, uiState).invoke(this) },
            )
        }
    }
    // Composed after the shared transition layout, so it is drawn on top of the scaffold and both
    // overlays.
    LaunchOverlay()
}

/**
 * The brand screen shown at launch: it shrinks and lifts away while it fades, and the system bars
 * take its colour until it is gone.
 */
@Composable
private fun LaunchOverlay() {
    // Once false, the early return means the overlay is never composed again while the app stays
    // composed.
    var visible by remember { mutableStateOf(true) }
    if (!visible) return
    // Runs from 0 to 1 after a 300ms delay over 600ms, so the overlay is gone about 900ms after
    // launch.
    val progress = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(durationMillis = 600, delayMillis = 300))
        visible = false
    }
    // Alpha falls from 1 to 0 and scale from 1.4 to 1.0; at progress 0.5 the alpha is 0.5 and the
    // scale 1.2.
    val backgroundAlpha = remember { derivedStateOf { 1f - progress.value } }
    val displayScale = remember { derivedStateOf { 1.4f - 0.4f * progress.value } }
    val positionProgress = remember { derivedStateOf { progress.value } }
    // Null when the context is not an Activity, and then the system bars are left untouched.
    val window = (LocalContext.current as? Activity)?.window
    if (window != null) {
        DisposableEffect(window) {
            val controller = WindowInsetsControllerCompat(window, window.decorView)
            // The current bar colours and icon appearance are captured before recolouring and
            // handed to LaunchOverlayDisposable when the effect leaves.
            val previousStatusBarColor = window.statusBarColor
            val previousNavigationBarColor = window.navigationBarColor
            val previousLightStatusBars = controller.isAppearanceLightStatusBars
            val previousLightNavigationBars = controller.isAppearanceLightNavigationBars
            window.statusBarColor = brandGreen.toArgb()
            window.navigationBarColor = brandGreen.toArgb()
            // Non-light appearance means light icons, readable on the green bars.
            controller.isAppearanceLightStatusBars = false
            controller.isAppearanceLightNavigationBars = false
            LaunchOverlayDisposable(previousStatusBarColor, previousNavigationBarColor, previousLightStatusBars, previousLightNavigationBars, window, controller)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer(LaunchOverlayGraphicsLayer(1.4f, -120f, backgroundAlpha, displayScale, positionProgress))
            .background(brandGreen),
        contentAlignment = Alignment.Center,
    ) {
        // White bold app name centred on the brand green.
        Text(stringResource(R.string.app_name), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
    }
}
