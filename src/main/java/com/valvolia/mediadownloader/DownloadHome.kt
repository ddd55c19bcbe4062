/*
 * Composes the Home tab as one lazy list: a link card, a card for the current task when there is
 * one, and a titled list of recent tasks, each row offering open, retry or delete depending on its
 * status. Every action goes up through callbacks, and nothing here changes task state itself. When
 * the active task reaches AwaitingFormatSelection, a format sheet opens in its own dialog window.
 * The sheet keeps a draft choice locally and reports it only when the download button is pressed.
 * The progress line reuses the formatter the download service uses for its messages.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valvolia.mediadownloader.engine.DownloadFormatOption
import com.valvolia.mediadownloader.engine.EngineProgress
import kotlin.math.roundToInt

/**
 * The Home tab: the link field, the task being resolved or downloaded, and the last few finished
 * tasks. While the active task waits for a format, the format picker sheet covers the screen.
 */
@Composable
internal fun DownloadHome(
    state: MediaDownloaderUiState,
    listState: LazyListState,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    activeTaskSharedTaskId: String?,
    historySharedTaskId: String?,
    playerTransitionPhase: PlayerTransitionPhase,
    onUrlChange: (String) -> Unit,
    onSubmitUrl: () -> Unit,
    onClearUrlInput: () -> Unit,
    onSelectConversionPreset: (DownloadFormatOption) -> Unit,
    onRetryTask: (DownloadTask) -> Unit,
    onDeleteTask: (String) -> Unit,
    onOpenTask: (DownloadTask) -> Unit,
    onOpenPlayerFromActiveTask: (DownloadTask) -> Unit,
    onCancelTask: (DownloadTask) -> Unit,
) {
    // The bottom padding keeps the last row clear of the floating bottom bar.
    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = FLOATING_BAR_SPACE),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Items carry fixed keys, so scroll position and item state stay with each item when the
        // active-task card appears or disappears above the recent list.
        item(key = "link-input") {
            LinkInputCard(
                urlInput = state.urlInput,
                onUrlChange = onUrlChange,
                onSubmitUrl = onSubmitUrl,
                onClearUrlInput = onClearUrlInput,
            )
        }
        // This card exists only while state.activeTask is non-null. It shows whichever stage or
        // status that task is in.
        state.activeTask?.let { task ->
            item(key = "active-task") {
                ActiveTaskCard(
                    task = task,
                    onCancelTask = onCancelTask,
                    onOpenPlayerFromActiveTask = onOpenPlayerFromActiveTask,
                    onRetryTask = onRetryTask,
                )
            }
        }
        // With no recent tasks, neither the heading nor any row is emitted.
        if (state.recentTasks.isNotEmpty()) {
            item(key = "recent-title") {
                Text(
                    text = "最近下载",
                    modifier = Modifier.padding(top = 8.dp, start = 4.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Lazy-list keys must be unique, so the key TaskIdSelector yields for each recent task
            // must not repeat and must differ from the fixed string keys above.
            items(state.recentTasks, key = TaskIdSelector) { task ->
                RecentTaskRow(
                    task = task,
                    onOpenTask = onOpenTask,
                    onRetryTask = onRetryTask,
                    onDeleteTask = onDeleteTask,
                )
            }
        }
    }

    // The sheet depends on the stage, not on a flag of its own. Once the task moves past
    // AwaitingFormatSelection, or activeTask becomes null, pickerTask is null and the dialog
    // leaves composition.
    val pickerTask = state.activeTask?.takeIf { it.stage == DownloadStage.AwaitingFormatSelection }
    if (pickerTask != null) {
        // Keyed by the task, so a new link starts with a fresh sheet and a fresh selection.
        key(pickerTask.id) {
            FormatPickerSheet(
                task = pickerTask,
                onSelectConversionPreset = onSelectConversionPreset,
                onCancelTask = onCancelTask,
            )
        }
    }
}

/**
 * The link card keeps no text of its own. urlInput is the field's only content, and edits, clear
 * and submit are forwarded to the callbacks.
 */
@Composable
private fun LinkInputCard(
    urlInput: String,
    onUrlChange: (String) -> Unit,
    onSubmitUrl: () -> Unit,
    onClearUrlInput: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            OutlinedTextField(
                value = urlInput,
                onValueChange = onUrlChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("粘贴视频链接") },
                maxLines = 3,
                shape = RoundedCornerShape(14.dp),
                trailingIcon = if (urlInput.isNotBlank()) {
                    {
                        // The clear button appears only when urlInput is not blank, so a field
                        // holding only spaces gets none.
                        IconButton(onClick = onClearUrlInput) {
                            Icon(imageVector = Icons.Rounded.Clear, contentDescription = "清空")
                        }
                    }
                } else {
                    null
                },
            )
            Spacer(modifier = Modifier.size(12.dp))
            // Submitting is never disabled here; an empty link is left for onSubmitUrl to handle.
            Button(
                onClick = onSubmitUrl,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandGreen),
            ) {
                Text("解析链接", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** The three stages before the service has the task speak for it; after them, the status does. */
private fun statusLabel(task: DownloadTask): String = when (task.stage) {
    // Stage is checked before status. For example, a task in AwaitingMediaCapture whose status is
    // Failed still reads as awaiting capture. Failed shows only when the stage is none of these
    // three.
    DownloadStage.ResolvingFormats -> "识别中"
    DownloadStage.AwaitingFormatSelection -> "待选择格式"
    DownloadStage.AwaitingMediaCapture -> "待捕获"
    else -> when (task.status) {
        DownloadStatus.Queued -> "排队中"
        DownloadStatus.Downloading -> "下载中"
        DownloadStatus.Processing -> "处理中"
        DownloadStatus.Completed -> "已完成"
        DownloadStatus.Failed -> "失败"
        DownloadStatus.Cancelled -> "已取消"
    }
}

/**
 * Completed also counts as ended, so callers that treat Completed differently must test it first.
 */
private fun DownloadTask.isEnded(): Boolean =
    status == DownloadStatus.Completed || status == DownloadStatus.Failed || status == DownloadStatus.Cancelled

@Composable
private fun StatusBadge(task: DownloadTask) {
    // The badge animates on status changes only; the stage label changes in place.
    AnimatedContent(
        targetState = task.status,
        transitionSpec = StatusBadgeTransition,
        label = "status-badge",
    ) { status ->
        val color = when (status) {
            DownloadStatus.Failed -> MaterialTheme.colorScheme.error
            DownloadStatus.Cancelled -> MaterialTheme.colorScheme.onSurfaceVariant
            else -> brandGreen
        }
        // The animated status is passed in a copy of the task. During a transition, the outgoing
        // badge keeps its old status while using the task's current stage.
        Text(
            text = statusLabel(task.copy(status = status)),
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(color.copy(alpha = 0.12f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * One card for the current task, driven by its status and stage. The progress line, the error text
 * and the single action button each appear only for some statuses.
 */
@Composable
private fun ActiveTaskCard(
    task: DownloadTask,
    onCancelTask: (DownloadTask) -> Unit,
    onOpenPlayerFromActiveTask: (DownloadTask) -> Unit,
    onRetryTask: (DownloadTask) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = task.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.width(8.dp))
                StatusBadge(task)
            }
            // formatLabel is optional, so a blank label leaves no empty line.
            if (task.formatLabel.isNotBlank()) {
                Text(
                    text = task.formatLabel,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (task.status == DownloadStatus.Downloading || task.status == DownloadStatus.Processing) {
                Spacer(modifier = Modifier.size(10.dp))
                // Progress is clamped to 0..1 for the bar only. A reported 1.2 draws a full bar
                // while the text below still receives the raw value.
                LinearProgressIndicator(
                    progress = { task.progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = brandGreen,
                )
                Spacer(modifier = Modifier.size(6.dp))
                // An EngineProgress is rebuilt from the task's fields, so the card uses the same
                // DownloadProgressText formatter the download service applies to its progress
                // broadcasts.
                Text(
                    text = DownloadProgressText.format(
                        EngineProgress(task.progress, task.downloadedBytes, task.totalBytes, task.speedBytesPerSecond),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (task.status == DownloadStatus.Failed) {
                // The task's message is shown first; if it is blank, its error, and an empty line
                // when both are missing.
                Text(
                    text = task.message.ifBlank { task.error.orEmpty() },
                    modifier = Modifier.padding(top = 6.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                // Order matters. Completed is tested before isEnded, which also covers Completed,
                // so a finished task gets open while only failed or cancelled ones get retry.
                // Every other status gets cancel, including a task still resolving or waiting for
                // a format.
                when {
                    task.status == DownloadStatus.Completed ->
                        TextButton(onClick = { onOpenPlayerFromActiveTask(task) }) { Text("打开", color = brandGreen) }
                    task.isEnded() ->
                        TextButton(onClick = { onRetryTask(task) }) { Text("重试", color = brandGreen) }
                    else ->
                        TextButton(onClick = { onCancelTask(task) }) { Text("取消") }
                }
            }
        }
    }
}

/**
 * A compact row for each recent task: a one-line title, a one-line summary, an action chosen by
 * status, and a delete button that passes only the task's id.
 */
@Composable
private fun RecentTaskRow(
    task: DownloadTask,
    onOpenTask: (DownloadTask) -> Unit,
    onRetryTask: (DownloadTask) -> Unit,
    onDeleteTask: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(start = 14.dp, top = 6.dp, bottom = 6.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = task.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The status label, format label and size are joined with separators, and blank parts
            // are dropped. A Completed task labelled MP4 with 0 total bytes shows only the status
            // and MP4, because a size appears only when totalBytes is above 0.
            Text(
                text = listOf(statusLabel(task), task.formatLabel, if (task.totalBytes > 0L) task.totalBytes.toReadableSize() else "")
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Queued, downloading and processing rows get no button besides delete.
        when (task.status) {
            DownloadStatus.Completed -> TextButton(onClick = { onOpenTask(task) }) { Text("打开", color = brandGreen) }
            DownloadStatus.Failed, DownloadStatus.Cancelled -> TextButton(onClick = { onRetryTask(task) }) { Text("重试", color = brandGreen) }
            else -> Unit
        }
        IconButton(onClick = { onDeleteTask(task.id) }) {
            Icon(imageVector = Icons.Rounded.Delete, contentDescription = "删除", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The sheet that offers the resolved formats. It lives in a dialog window so it sits above the
 * floating bottom bar. Dragging it down past a quarter of its height, tapping the scrim or going
 * back cancels the task, as the view model does for a task still waiting for its format.
 */
@Composable
private fun FormatPickerSheet(
    task: DownloadTask,
    onSelectConversionPreset: (DownloadFormatOption) -> Unit,
    onCancelTask: (DownloadTask) -> Unit,
) {
    // An empty options list leaves the draft null, which keeps the download button disabled.
    val options = task.formatOptions
    // The first option is chosen until the user picks another.
    val draftSelection = remember { mutableStateOf(options.firstOrNull()) }
    // The lambda is remembered once, so every row gets the same instance across recompositions. It
    // only changes the draft and never reports it.
    val onSelect: (DownloadFormatOption) -> Unit = remember { { option -> draftSelection.value = option } }

    // Offsets are pixels downward from the open position. The sheet opens from the drag handler's
    // 1,200 px stand-in with a tween; once a drag has ended (animateSheet false) it settles with a
    // spring.
    val sheetHeightPx = remember { mutableStateOf(0f) }
    // The first composition starts the animated offset at 1,200 px. The LaunchedEffect below then
    // sets the target to 0, and that change of target animates the sheet into view.
    val sheetTargetOffsetPx = remember { mutableStateOf(1_200f) }
    // These states are passed as state objects into the drag handler below, so the handler and
    // this composable work on the same values.
    val sheetDragDistancePx = remember { mutableStateOf(0f) }
    val animateSheet = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { sheetTargetOffsetPx.value = 0f }
    // finishedListener runs whenever an animation settles. The height guard stops an unmeasured
    // sheet (height 0) from cancelling. For an 800 px sheet, settling at 800 or lower cancels the
    // task, while settling back at 0 does nothing.
    val sheetOffsetPx by animateFloatAsState(
        targetValue = sheetTargetOffsetPx.value,
        animationSpec = if (animateSheet.value) tween(260) else spring(),
        label = "format-sheet-offset",
        finishedListener = { offset ->
            // Settled all the way down: the drag dismissed the sheet.
            if (sheetHeightPx.value > 0f && offset >= sheetHeightPx.value) onCancelTask(task)
        },
    )

    // Back and other dismiss requests cancel the task at once, without the slide-down.
    // usePlatformDefaultWidth false lets the content span the full window width.
    Dialog(
        onDismissRequest = { onCancelTask(task) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            // A full-size scrim behind the sheet. Its click shows no ripple (indication null) and
            // cancels the task.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.32f))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancelTask(task) },
            )
            // offset moves the drawn sheet without changing its measured size. onSizeChanged comes
            // before navigationBarsPadding and padding, so sheetHeightPx includes the
            // navigation-bar inset and the vertical padding. pointerInput is keyed on Unit, so
            // recomposition does not restart the drag coroutine; it works through the state
            // objects rather than captured values.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(0, sheetOffsetPx.roundToInt()) }
                    .onSizeChanged { sheetHeightPx.value = it.height.toFloat() }
                    .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .pointerInput(Unit) { formatPickerSheetDrag(sheetTargetOffsetPx, sheetDragDistancePx, sheetHeightPx, animateSheet) }
                    .navigationBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(width = 36.dp, height = 4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(MaterialTheme.colorScheme.outlineVariant),
                )
                Text(
                    text = "选择下载格式",
                    modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = task.title,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The options take only the room the button leaves, so a short window scrolls them.
                LazyColumn(modifier = Modifier.weight(1f, fill = false).heightIn(max = 360.dp).padding(vertical = 8.dp)) {
                    // Every row is drawn alike, so all share the null content type.
                    items(options, key = HomeUiFormatOptionKey, contentType = HomeUiFormatOptionContentType) { option ->
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .clickable(onClick = HomeUiFormatOptionSelect(onSelect, option)),
                        ) {
                            // The highlighted row is found with ==, so it follows
                            // DownloadFormatOption's equality.
                            formatOptionRow(option, option == draftSelection.value, onSelect)
                        }
                    }
                }
                // A choice leaves the sheet only here: the current draft goes to
                // onSelectConversionPreset, and tapping rows before that only moves the draft.
                Button(
                    onClick = { draftSelection.value?.let(onSelectConversionPreset) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = draftSelection.value != null,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = brandGreen),
                ) {
                    Text("开始下载", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
