/*
 * Handles one press on the player surface. Touches in an edge strip are left to back-swipe
 * handling and are only waited out. A press held past the system long-press timeout gives haptic
 * feedback and starts fast-forward. All pointer changes are then consumed until every finger
 * lifts, and fast-forward is stopped. Start and stop share the before-long-press state objects, so
 * stop must follow start with those same objects.
 */
package com.valvolia.mediadownloader

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerLongPressFastForwardGesture(private val edgeWidthPx: Float, private val view: View, private val player: ExoPlayer, private val task: DownloadTask, private val playbackState: MutableState<Int>, private val controlsVisible: MutableState<Boolean>, private val controlsVisibleBeforeLongPress: MutableState<Boolean>, private val wasPlayingBeforeLongPress: MutableState<Boolean>, private val playbackSpeed: MutableFloatState, private val speedBeforeLongPress: MutableFloatState, private val longPressFastForwardActive: MutableState<Boolean>, private val onPlaybackProgress: (
    taskId: String,
    positionMs: Long,
    durationMs: Long,
) -> Unit, private val durationMs: MutableLongState, private val lastProgressSaveElapsedMs: MutableLongState) {
    /**
     * This is a member extension on AwaitPointerEventScope, so it must run with that scope as its
     * receiver. It covers a single press, from the first down until release, and then returns.
     */
    suspend fun AwaitPointerEventScope.invoke() {
        // requireUnconsumed = false lets this handler see the down even if another handler has
        // already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        // Uses the same edge test as PlayerBackSwipeStart, so both handlers agree on which touches
        // are edge touches.
        val isEdge = down.position.x <= edgeWidthPx || down.position.x >= size.width - edgeWidthPx
        // Edge touches belong to the back-swipe gesture: just wait until every pointer is lifted.
        if (isEdge) {
            var event = awaitPointerEvent()
            while (event.changes.any { change -> change.pressed }) { event = awaitPointerEvent() }
            return
        }
        // A long press is a pointer that is neither lifted nor cancelled before the long-press timeout.
        val longPressed = try {
            // This withTimeout belongs to AwaitPointerEventScope and throws
            // PointerEventTimeoutCancellationException when it expires; returning before then
            // means a lift or cancel, such as a tap.
            withTimeout(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation() }
            false
        } catch (e: PointerEventTimeoutCancellationException) {
            true
        }
        // A tap returns here without changing playback or consuming any events.
        if (!longPressed) return
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        startLongPressFastForward(
            player = player,
            task = task,
            playbackState = playbackState,
            controlsVisible = controlsVisible,
            controlsVisibleBeforeLongPress = controlsVisibleBeforeLongPress,
            wasPlayingBeforeLongPress = wasPlayingBeforeLongPress,
            playbackSpeed = playbackSpeed,
            speedBeforeLongPress = speedBeforeLongPress,
            longPressFastForwardActive = longPressFastForwardActive
        )
        var event = awaitPointerEvent()
        while (true) {
            // Consuming each change stops other pointer handlers from reacting while fast-forward
            // runs. The release event is consumed too, because consumption happens before the exit
            // check.
            event.changes.forEach { pointerInputChange -> pointerInputChange.consume() }
            if (!event.changes.any { change -> change.pressed }) break
            event = awaitPointerEvent()
        }
        // Runs only after all pointers lift. It receives the before-long-press fields filled at
        // start, plus the progress callback and save timestamp.
        stopLongPressFastForward(
            player = player,
            task = task,
            longPressFastForwardActive = longPressFastForwardActive,
            speedBeforeLongPress = speedBeforeLongPress,
            wasPlayingBeforeLongPress = wasPlayingBeforeLongPress,
            onPlaybackProgress = onPlaybackProgress,
            durationMs = durationMs,
            lastProgressSaveElapsedMs = lastProgressSaveElapsedMs,
            playbackSpeed = playbackSpeed,
            controlsVisibleBeforeLongPress = controlsVisibleBeforeLongPress,
            controlsVisible = controlsVisible
        )
    }
}
