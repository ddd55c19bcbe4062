/*
 * Plays a task's downloaded file full screen over the app and reports the position back through
 * onPlaybackProgress. An ExoPlayer is built per task id, with its listener attached before
 * prepare, and then seeks to the saved position and plays. A loop polls the position every 500ms
 * and saves on a timer. Pausing, seeking, sharing, closing, leaving the app and ending a long
 * press all save at once. Touch input passes through three layers: long-press fast-forward, which
 * leaves edge touches alone; the edge back swipe; and a tap that toggles the controls. The helper
 * functions at the end receive the screen's MutableState objects and change them in place, so the
 * composable and its action classes see one shared state.
 */
package com.valvolia.mediadownloader

import android.app.Activity
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File
import kotlin.math.max

/** A timed save runs at most this often; pause, seek, share and close save at once. */
private const val PROGRESS_SAVE_INTERVAL_MS = 5000L

/** How often the shown position is read from the player. */
private const val POSITION_POLL_INTERVAL_MS = 500L

/**
 * Playback speed while a long press is held.
 */
private const val LONG_PRESS_SPEED = 2f

/**
 * Choices offered in the speed menu.
 */
private val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/**
 * The full-screen player over the app: the task's file in ExoPlayer, resumed where it was left,
 * with controls that a tap shows or hides, long-press fast-forward and an edge swipe that closes.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun InternalPlayerScreen(
    task: DownloadTask,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    playerVisible: Boolean,
    playerTransitionPhase: PlayerTransitionPhase,
    onDismiss: () -> Unit,
    onShareTo: () -> Unit,
    onPlaybackProgress: (String, Long, Long) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    // The edge band that starts a back swipe is 24dp and a swipe must travel 96dp to close; at
    // density 2.75 that is 66px and 264px.
    val edgeWidthPx = with(density) { 24.dp.toPx() }
    val exitThresholdPx = with(density) { 96.dp.toPx() }

    // Keyed on the task id, so a new task builds a new player. The effect keyed on the player then
    // disposes of the old one and sets up the new one.
    val player = remember(task.id) { ExoPlayer.Builder(context).build() }
    val isPlaying = remember { mutableStateOf(false) }
    val playbackState = remember { mutableStateOf(Player.STATE_IDLE) }
    val controlsVisible = remember { mutableStateOf(true) }
    val durationMs = remember { mutableLongStateOf(0L) }
    // Starts at the saved position, so the time label shows it before the first poll.
    val positionMs = remember { mutableLongStateOf(task.playbackPositionMs) }
    // While isSeeking is true the slider and the time label show seekPositionMs instead of the
    // polled position.
    val seekPositionMs = remember { mutableLongStateOf(0L) }
    val isSeeking = remember { mutableStateOf(false) }
    // Counting from the opening, so the first timed save comes a full interval later.
    val lastProgressSaveElapsedMs = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val sharedPreviewVisible = remember { mutableStateOf(true) }
    // Empty means no error; any other text is drawn over the video.
    val playbackError = remember { mutableStateOf("") }
    val playbackSpeed = remember { mutableFloatStateOf(1f) }
    val speedMenuExpanded = remember { mutableStateOf(false) }
    val isFullscreen = remember { mutableStateOf(false) }
    val longPressFastForwardActive = remember { mutableStateOf(false) }
    // These three keep the state from before a long press so stopLongPressFastForward can put it
    // back.
    val controlsVisibleBeforeLongPress = remember { mutableStateOf(true) }
    val wasPlayingBeforeLongPress = remember { mutableStateOf(false) }
    val speedBeforeLongPress = remember { mutableFloatStateOf(1f) }
    val edgeDragActive = remember { mutableStateOf(false) }
    val edgeDragDistance = remember { mutableFloatStateOf(0f) }
    // A single SurfaceView is remembered for the screen and returned by the AndroidView factory,
    // so the player keeps drawing into the same surface.
    val surfaceView = remember { SurfaceView(context) }
    // Loaded on the IO dispatcher and keyed on the task id; until it arrives the size is 0×0 and
    // the surface fills the screen.
    val metadata = produceState(VideoMetadata(0, 0), task.id) {
        value = withContext(Dispatchers.IO) { loadPlayerMetadata(context, task) }
    }.value

    DisposableEffect(player) {
        val listener = PlayerStateListener(
            isPlaying = isPlaying,
            longPressFastForwardActive = longPressFastForwardActive,
            playbackState = playbackState,
            controlsVisible = controlsVisible,
            player = player,
            durationMs = durationMs,
            positionMs = positionMs,
            onPlaybackProgress = onPlaybackProgress,
            task = task,
            lastProgressSaveElapsedMs = lastProgressSaveElapsedMs,
            sharedPreviewVisible = sharedPreviewVisible,
            playbackError = playbackError,
        )
        // The listener is added before prepare, so it also hears a file that cannot be opened.
        player.addListener(listener)
        // The surface and media item are set before prepare, and the seek and play follow prepare,
        // so playback resumes at the saved position.
        player.setVideoSurfaceView(surfaceView)
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(task.filePath))))
        player.prepare()
        player.seekTo(task.playbackPositionMs)
        player.play()
        // When the player key changes or the screen leaves composition, the player, listener and
        // saving callbacks go to PlayerReleaseDisposable.
        PlayerReleaseDisposable(player, listener, onPlaybackProgress, task, durationMs, lastProgressSaveElapsedMs)
    }
    DisposableEffect(lifecycleOwner, player) {
        // Leaving the app pauses playback with the position saved.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                // The save is forced, so it ignores the five-second interval and records the exact
                // position before pausing.
                persistPlaybackProgress(player, onPlaybackProgress, task, durationMs, lastProgressSaveElapsedMs, force = true)
                player.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        PlayerLifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on isPlaying, so the screen stays on only while the video is actually playing.
    DisposableEffect(surfaceView, isPlaying.value) {
        // The flag lives on the player's own surface, which leaves with the screen, so there is
        // nothing to undo.
        surfaceView.keepScreenOn = isPlaying.value
        PlayerNoOpDisposable()
    }
    val window = (context as? Activity)?.window
    // Rerun on each fullscreen toggle. When fullscreen is off or there is no window, nothing
    // changes. When it is on, the bars hide, a swipe shows them briefly, and onDispose brings them
    // back on the next toggle or when the screen leaves.
    DisposableEffect(window, isFullscreen.value) {
        val controller = window?.let { WindowInsetsControllerCompat(it, it.decorView) }
        if (controller == null || !isFullscreen.value) return@DisposableEffect PlayerNoOpDisposable()
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { controller.show(WindowInsetsCompat.Type.systemBars()) }
    }
    // Loops until the player key changes or the screen leaves composition, which cancels the
    // coroutine. A negative position is clamped to 0, and the non-forced save writes at most once
    // per interval.
    LaunchedEffect(player) {
        while (true) {
            positionMs.longValue = max(0L, player.currentPosition)
            persistPlaybackProgress(player, onPlaybackProgress, task, durationMs, lastProgressSaveElapsedMs, force = false)
            delay(POSITION_POLL_INTERVAL_MS)
        }
    }
    // The close animation keeps the screen composed for a moment; playback stops at its start.
    LaunchedEffect(playerVisible) {
        // Keyed on visibility, so this pauses once when the close begins, not on every
        // recomposition.
        if (!playerVisible) player.pause()
    }

    // The same action serves the system back gesture and the close button, so both save before
    // dismissing.
    val closeAction = CloseWithProgressSavedAction(onDismiss, player, onPlaybackProgress, task, durationMs, lastProgressSaveElapsedMs)
    BackHandler(onBack = closeAction)

    // The three pointerInput layers all see each event. Because the long-press layer consumes
    // every change while fast-forwarding, the drag and tap layers do not act on a held press.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(player) {
                // A fresh gesture object handles each gesture, from first down until every pointer
                // is up.
                awaitEachGesture {
                    with(
                        PlayerLongPressFastForwardGesture(
                            edgeWidthPx, view, player, task, playbackState, controlsVisible, controlsVisibleBeforeLongPress,
                            wasPlayingBeforeLongPress, playbackSpeed, speedBeforeLongPress, longPressFastForwardActive,
                            onPlaybackProgress, durationMs, lastProgressSaveElapsedMs,
                        )
                    ) { invoke() }
                }
            }
            .pointerInput(player) {
                // The start decides whether the drag is an edge drag, drags add to the distance,
                // and the end closes only past the threshold.
                detectHorizontalDragGestures(
                    onDragStart = PlayerBackSwipeStart(edgeWidthPx, this, edgeDragActive, edgeDragDistance),
                    onDragEnd = PlayerBackSwipeEnd(
                        exitThresholdPx, edgeDragActive, edgeDragDistance, onDismiss, player, onPlaybackProgress, task,
                        durationMs, lastProgressSaveElapsedMs,
                    ),
                    onDragCancel = PlayerBackSwipeCancel(edgeDragActive, edgeDragDistance),
                    onHorizontalDrag = PlayerBackSwipeDrag(edgeDragActive, edgeDragDistance),
                )
            }
            .pointerInput(Unit) {
                // Keyed on Unit because it only flips a remembered state, which does not change
                // with the player.
                detectTapGestures(onTap = { controlsVisible.value = !controlsVisible.value })
            },
        contentAlignment = Alignment.Center,
    ) {
        // For a 1920×1080 video the ratio is 1.78. An unknown size, as for audio or before the
        // metadata loads, fills the screen instead.
        val surfaceModifier =
            if (metadata.width > 0 && metadata.height > 0) Modifier.aspectRatio(metadata.width.toFloat() / metadata.height)
            else Modifier.fillMaxSize()
        AndroidView(factory = { surfaceView }, modifier = surfaceModifier)
        // Stands in for the video, as the element the opening row morphs into, until a frame is
        // drawn.
        if (sharedPreviewVisible.value) {
            // The key "player-media-<task id>" must match the key on the row that opened the
            // player for the morph to connect.
            with(sharedTransitionScope) {
                Box(
                    modifier = surfaceModifier
                        .sharedBounds(rememberSharedContentState("player-media-${task.id}"), animatedVisibilityScope)
                        .background(Color.Black),
                )
            }
        }
        if (playbackError.value.isNotEmpty()) {
            Text(playbackError.value, color = Color.White, modifier = Modifier.padding(24.dp))
        }
        AnimatedVisibility(
            // The controls leave first while the player closes.
            visible = controlsVisible.value && playerTransitionPhase != PlayerTransitionPhase.Exiting,
            enter = fadeIn(),
            exit = fadeOut(),
            modifier = Modifier.fillMaxSize(),
        ) {
            // A 35% black scrim behind the controls; safeDrawingPadding keeps them clear of the
            // system bars and cutouts.
            Column(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).safeDrawingPadding(),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = closeAction) {
                        Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = Color.White)
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(task.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (metadata.width > 0 && metadata.height > 0) {
                            Text("${metadata.width}×${metadata.height}", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                        }
                    }
                    IconButton(
                        onClick = ShareAndPauseAction(player, onShareTo, onPlaybackProgress, task, durationMs, lastProgressSaveElapsedMs, controlsVisible),
                    ) {
                        Icon(Icons.Rounded.Share, contentDescription = "分享", tint = Color.White)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(
                        onClick = PlayPauseAction(
                            player, onPlaybackProgress, task, durationMs, lastProgressSaveElapsedMs, playbackState, positionMs,
                            controlsVisible,
                        ),
                    ) {
                        Icon(
                            if (isPlaying.value) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = if (isPlaying.value) "暂停" else "播放",
                            tint = Color.White,
                        )
                    }
                    // While the slider is dragged, the dragged value is shown, so the 500ms poll
                    // does not pull the thumb back.
                    val shownPositionMs = if (isSeeking.value) seekPositionMs.longValue else positionMs.longValue
                    Text(formatPlaybackTime(shownPositionMs), color = Color.White, fontSize = 12.sp)
                    val seekingChanged = SeekingChangedAction(isSeeking)
                    val seek = SeekAction(
                        player, onPlaybackProgress, task, durationMs, positionMs, lastProgressSaveElapsedMs, isSeeking,
                        controlsVisible,
                    )
                    // Each drag step marks seeking and stores the value, and the seek runs only
                    // when the drag finishes. The range's upper bound is at least 1, so the range
                    // is never 0..0 before the duration is known.
                    Slider(
                        value = shownPositionMs.toFloat(),
                        onValueChange = { value ->
                            seekingChanged(true)
                            seekPositionMs.longValue = value.toLong()
                        },
                        onValueChangeFinished = { seek(seekPositionMs.longValue) },
                        valueRange = 0f..max(1L, durationMs.longValue).toFloat(),
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    )
                    Text(formatPlaybackTime(durationMs.longValue), color = Color.White, fontSize = 12.sp)
                    Box {
                        // One toggle action serves both the button and the menu's dismiss request.
                        val speedMenuToggle = SpeedMenuToggleAction(speedMenuExpanded, controlsVisible)
                        TextButton(onClick = { speedMenuToggle(!speedMenuExpanded.value) }) {
                            Text("${playbackSpeed.floatValue}x", color = Color.White)
                        }
                        DropdownMenu(expanded = speedMenuExpanded.value, onDismissRequest = { speedMenuToggle(false) }) {
                            // Built once per menu composition and shared by every speed item.
                            val speedSelected = SpeedSelectedAction(player, task, playbackSpeed, speedMenuExpanded, controlsVisible)
                            PLAYBACK_SPEEDS.forEach { speed ->
                                DropdownMenuItem(text = { Text("${speed}x") }, onClick = { speedSelected(speed) })
                            }
                        }
                    }
                    IconButton(onClick = FullscreenToggleAction(task, isFullscreen, controlsVisible)) {
                        Icon(
                            if (isFullscreen.value) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                            contentDescription = if (isFullscreen.value) "退出全屏" else "全屏",
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/** m:ss, or h:mm:ss from an hour on. */
private fun formatPlaybackTime(ms: Long): String {
    // Integer division drops milliseconds. 3,725,000ms is 3725s, which is 1 hour, 62 % 60 = 2
    // minutes and 5 seconds, giving "1:02:05". 65,000ms gives "1:05".
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = totalSeconds / 60 % 60
    val seconds = totalSeconds % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%d:%02d".format(minutes, seconds)
}

/** The video's size in pixels; 0 when unknown, as for audio. */
internal data class VideoMetadata(val width: Int, val height: Int)

/** Reads the file's video size; a file that cannot be read gives an empty VideoMetadata. */
internal fun loadVideoMetadata(context: Context, taskId: String, filePath: String): VideoMetadata {
    /**
     * Any exception while opening or reading the file is logged and gives 0×0. The width and
     * height each fall back to 0 when absent or not a number.
     */
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, Uri.fromFile(File(filePath)))
        VideoMetadata(
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0,
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0,
        )
    } catch (error: Exception) {
        AppLogger.warn("player", "metadataFailed", "taskId" to taskId, "error" to error.message)
        VideoMetadata(0, 0)
    } finally {
        // Release runs in finally, wrapped in runCatching, so a failure there does not replace the
        // result already chosen.
        runCatching { retriever.release() }
    }
}

/**
 * Reports (task id, position, duration). A forced save always runs; a timed one only when
 * PROGRESS_SAVE_INTERVAL_MS passed since the last save, so polling does not write every tick.
 */
internal fun persistPlaybackProgress(
    player: ExoPlayer?,
    onPlaybackProgress: (String, Long, Long) -> Unit,
    task: DownloadTask,
    durationMs: MutableLongState,
    lastProgressSaveElapsedMs: MutableLongState,
    force: Boolean,
) {
    // With no player there is no position to report.
    if (player == null) return
    val now = SystemClock.elapsedRealtime()
    // With the last save at 10,000ms, a poll at 14,000 sees 4000 < 5000 and skips, while one at
    // 15,000 saves.
    if (!force && now - lastProgressSaveElapsedMs.longValue < PROGRESS_SAVE_INTERVAL_MS) return
    onPlaybackProgress(task.id, max(0L, player.currentPosition), durationMs.longValue)
    // Updated after forced saves too, so a forced save also pushes the next timed save a full
    // interval later.
    lastProgressSaveElapsedMs.longValue = now
}

/** Saves the position at once, then closes. */
internal fun closeWithProgressSaved(
    onBack: () -> Unit,
    player: ExoPlayer?,
    onPlaybackProgress: (String, Long, Long) -> Unit,
    task: DownloadTask,
    durationMs: MutableLongState,
    lastProgressSaveElapsedMs: MutableLongState,
) {
    // The save comes before onBack, so the position is reported while the player still holds it.
    persistPlaybackProgress(player, onPlaybackProgress, task, durationMs, lastProgressSaveElapsedMs, force = true)
    onBack()
}

/**
 * Plays at LONG_PRESS_SPEED with the controls hidden while the press is held, remembering what
 * stopLongPressFastForward restores.
 */
internal fun startLongPressFastForward(
    player: ExoPlayer,
    task: DownloadTask,
    playbackState: MutableState<Int>,
    controlsVisible: MutableState<Boolean>,
    controlsVisibleBeforeLongPress: MutableState<Boolean>,
    wasPlayingBeforeLongPress: MutableState<Boolean>,
    playbackSpeed: MutableFloatState,
    speedBeforeLongPress: MutableFloatState,
    longPressFastForwardActive: MutableState<Boolean>,
) {
    // The controls, playing state and speed are captured before anything changes, so the stop call
    // restores the user's own values.
    controlsVisibleBeforeLongPress.value = controlsVisible.value
    wasPlayingBeforeLongPress.value = player.isPlaying
    speedBeforeLongPress.floatValue = playbackSpeed.floatValue
    player.setPlaybackSpeed(LONG_PRESS_SPEED)
    // Plays even when the video was paused, so a long press on a paused video fast-forwards it.
    // The stop call pauses it again if needed.
    player.play()
    controlsVisible.value = false
    longPressFastForwardActive.value = true
    AppLogger.event(
        "player",
        "longPressFastForwardStarted",
        "taskId" to task.id,
        "playbackState" to playbackState.value,
    )
}

/** Ends the fast-forward: speed, playing state and controls go back to how they were. */
internal fun stopLongPressFastForward(
    player: ExoPlayer,
    task: DownloadTask,
    longPressFastForwardActive: MutableState<Boolean>,
    speedBeforeLongPress: MutableFloatState,
    wasPlayingBeforeLongPress: MutableState<Boolean>,
    onPlaybackProgress: (String, Long, Long) -> Unit,
    durationMs: MutableLongState,
    lastProgressSaveElapsedMs: MutableLongState,
    playbackSpeed: MutableFloatState,
    controlsVisibleBeforeLongPress: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
) {
    // The shown speed and the player's speed both go back to the pre-press value, and a video that
    // was paused is paused again.
    playbackSpeed.floatValue = speedBeforeLongPress.floatValue
    player.setPlaybackSpeed(speedBeforeLongPress.floatValue)
    if (!wasPlayingBeforeLongPress.value) player.pause()
    // Forced, so the position reached by fast-forwarding is saved at once rather than up to five
    // seconds later.
    persistPlaybackProgress(player, onPlaybackProgress, task, durationMs, lastProgressSaveElapsedMs, force = true)
    controlsVisible.value = controlsVisibleBeforeLongPress.value
    longPressFastForwardActive.value = false
}
