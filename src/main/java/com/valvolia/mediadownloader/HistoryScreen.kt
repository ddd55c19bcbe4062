package com.valvolia.mediadownloader

import android.graphics.BitmapFactory
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.withContext
import java.io.File
import java.net.URL
import kotlin.math.roundToInt

/** How long the sticky header takes to open or close, and its controls to swap. */
private const val HISTORY_HEADER_ANIMATION_MS = 220

/** The width of the delete button a left swipe reveals; a third of it is the snap threshold. */
private val HISTORY_DELETE_WIDTH = 80.dp

/**
 * The History tab: a sticky header (multi-select bar or platform chips) over the stored tasks,
 * one page at a time. A tap opens a finished task, a long press starts multi-select and a left
 * swipe reveals a delete button; a finished task's share button calls onShareTask.
 * sharedTransitionScope, animatedVisibilityScope, historySharedTaskId and playerTransitionPhase are
 * taken for the caller's signature; the rows share no element with the player.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun HistoryScreen(
    history: List<DownloadTask>,
    listState: LazyListState,
    hasMoreHistory: Boolean,
    sharedTransitionScope: SharedTransitionScope,
    animatedVisibilityScope: AnimatedVisibilityScope,
    historySharedTaskId: String?,
    canOpenHistoryItems: Boolean,
    playerTransitionPhase: PlayerTransitionPhase,
    onLoadMoreHistory: () -> Unit,
    onDeleteTask: (String) -> Unit,
    onOpenTask: (DownloadTask) -> Unit,
    onShareTask: (DownloadTask) -> Unit,
    isMultiSelectActive: Boolean,
    selectedTaskIds: Set<String>,
    onSelectedTaskIdsChange: (Set<String>) -> Unit,
    onMultiSelectToggle: (Boolean) -> Unit,
    isFilterExpanded: Boolean,
    selectedFilterKeys: Set<String>,
    availableFilterChips: List<HistoryFilterChip>,
    onSelectedFilterKeysChange: (String) -> Unit,
    onSelectAll: () -> Unit,
    onDeleteSelected: () -> Unit,
    onExitMultiSelect: () -> Unit,
) {
    val context = LocalContext.current
    val settings = remember { AppSettings(context) }
    val revealedDeleteTaskId = remember { mutableStateOf<String?>(null) }
    val stickyHeaderHeight = animateDpAsState(
        if (isMultiSelectActive || isFilterExpanded) 48.dp else 0.dp,
        tween(HISTORY_HEADER_ANIMATION_MS),
        label = "history-sticky-header",
    )
    // StartMultiSelect and ToggleTaskSelection write MutableStates, while the caller owns these
    // values: each is wrapped in a CallbackState that reads the value given here and hands every
    // write to the caller's callback.
    val multiSelectState = CallbackState(isMultiSelectActive, onMultiSelectToggle)
    val selectedIdsState = CallbackState(selectedTaskIds, onSelectedTaskIdsChange)
    val startMultiSelect = StartMultiSelect(multiSelectState, selectedIdsState)
    val toggleTaskSelection = ToggleTaskSelection(selectedIdsState)

    // The end of the list asks for the next page. The item count is part of the key, so a page
    // that still leaves the end in view asks again.
    val latestHasMoreHistory by rememberUpdatedState(hasMoreHistory)
    val latestOnLoadMoreHistory by rememberUpdatedState(onLoadMoreHistory)
    LaunchedEffect(listState) {
        snapshotFlow {
            val info = listState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            if (info.totalItemsCount > 1 && lastVisible >= info.totalItemsCount - 1) info.totalItemsCount else -1
        }
            .distinctUntilChanged()
            .collect { total -> if (total > 0 && latestHasMoreHistory) latestOnLoadMoreHistory() }
    }

    // A changed filter starts again from its first page, so the list goes back to the top; left
    // alone, the list would keep the first shown row's key and open the new list part-way down.
    LaunchedEffect(selectedFilterKeys) {
        listState.scrollToItem(0)
    }

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        // Room for the floating bottom bar, so the last row can scroll clear of it.
        contentPadding = PaddingValues(bottom = FLOATING_BAR_SPACE),
    ) {
        // A closed header keeps one pixel: a list skips a first item of no height, so it would anchor
        // on the first row, hide a row added above it and leave the opening header over it.
        stickyHeader {
            Box(modifier = Modifier.heightIn(min = with(LocalDensity.current) { 1.toDp() })) {
                StickyHeaderLambda(stickyHeaderHeight, isMultiSelectActive, isFilterExpanded, HISTORY_HEADER_ANIMATION_MS, history, selectedTaskIds, onSelectAll, onDeleteSelected, onExitMultiSelect, selectedFilterKeys, availableFilterChips, onSelectedFilterKeysChange).invoke(this@stickyHeader)
            }
        }
        if (history.isEmpty()) {
            item {
                Box(modifier = Modifier.fillMaxWidth().padding(top = 96.dp), contentAlignment = Alignment.Center) {
                    Text("暂无下载记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        items(history, key = TaskIdSelector) { task ->
            HistoryRow(
                task = task,
                settings = settings,
                revealedDeleteTaskId = revealedDeleteTaskId,
                isMultiSelectActive = isMultiSelectActive,
                isSelected = task.id in selectedTaskIds,
                onClick = when {
                    isMultiSelectActive -> { { toggleTaskSelection(task.id) } }
                    canOpenHistoryItems && task.status == DownloadStatus.Completed -> { { onOpenTask(task) } }
                    else -> HistoryRowClickNoOp
                },
                // A long press inside multi-select keeps the selection as it is.
                onLongClick = if (isMultiSelectActive) HistoryRowLongClickNoOp else { { startMultiSelect(task.id) } },
                onDeleteTask = onDeleteTask,
                onShareTask = onShareTask,
            )
        }
    }
}

/**
 * A MutableState over a value its owner passed down: reads give that value, writes go to the
 * owner's callback, which recomposes with the new value.
 */
private class CallbackState<T>(private val current: T, private val onChange: (T) -> Unit) : MutableState<T> {
    override var value: T
        get() = current
        set(value) = onChange(value)

    override fun component1(): T = current

    override fun component2(): (T) -> Unit = onChange
}

/**
 * One history row over its delete button. Only one row shows its button at a time
 * (revealedDeleteTaskId); swiping is off in multi-select.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HistoryRow(
    task: DownloadTask,
    settings: AppSettings,
    revealedDeleteTaskId: MutableState<String?>,
    isMultiSelectActive: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDeleteTask: (String) -> Unit,
    onShareTask: (DownloadTask) -> Unit,
) {
    val deleteWidthPx = with(LocalDensity.current) { HISTORY_DELETE_WIDTH.toPx() }
    // A third of the width: low enough that HistoryRowSwipeDrag's resisted offset reaches the full
    // width that an open row rests at.
    val snapThresholdPx = deleteWidthPx / 3f
    val dragDistancePx = remember { mutableStateOf(0f) }
    val targetOffsetPx = remember { mutableStateOf(0f) }
    val isRevealed = revealedDeleteTaskId.value == task.id
    // Another row's reveal (or this row's reveal cleared) closes this one.
    LaunchedEffect(isRevealed) {
        if (!isRevealed) {
            targetOffsetPx.value = 0f
            dragDistancePx.value = 0f
        }
    }
    val offsetPx by animateFloatAsState(targetOffsetPx.value, label = "history-row-offset")

    Box(modifier = Modifier.fillMaxWidth()) {
        // Composed only while the row is moved, so a closed row holds no delete button.
        if (offsetPx < 0f) {
            Box(modifier = Modifier.matchParentSize(), contentAlignment = Alignment.CenterEnd) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(HISTORY_DELETE_WIDTH)
                        .background(MaterialTheme.colorScheme.error)
                        .clickable { onDeleteTask(task.id) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("删除", color = MaterialTheme.colorScheme.onError)
                }
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(offsetPx.roundToInt(), 0) }
                // Opaque either way, so the delete button stays hidden below a closed row.
                .background(
                    if (isSelected) brandGreen.copy(alpha = 0.12f).compositeOver(MaterialTheme.colorScheme.background)
                    else MaterialTheme.colorScheme.background,
                )
                .pointerInput(task.id, isMultiSelectActive) {
                    if (isMultiSelectActive) return@pointerInput
                    detectHorizontalDragGestures(
                        onDragStart = HistoryRowSwipeStart(ClearRevealedDeleteIfOther(task, revealedDeleteTaskId), snapThresholdPx, targetOffsetPx, dragDistancePx),
                        onDragEnd = HistoryRowSwipeEnd(snapThresholdPx, deleteWidthPx, RevealDeleteForTask(task, revealedDeleteTaskId), ClearRevealedDeleteIfSame(task, revealedDeleteTaskId), dragDistancePx, targetOffsetPx),
                        onDragCancel = HistoryRowSwipeCancel(snapThresholdPx, deleteWidthPx, RevealDeleteForTask(task, revealedDeleteTaskId), ClearRevealedDeleteIfSame(task, revealedDeleteTaskId), dragDistancePx, targetOffsetPx),
                        onHorizontalDrag = HistoryRowSwipeDrag(deleteWidthPx, snapThresholdPx, dragDistancePx, targetOffsetPx),
                    )
                }
                .combinedClickable(onLongClick = onLongClick, onClick = onClick),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) { DownloadRowContent(task, settings).invoke() }
                if (task.status == DownloadStatus.Completed && !isMultiSelectActive) {
                    IconButton(onClick = { onShareTask(task) }) {
                        Icon(Icons.Rounded.Share, contentDescription = "分享此记录", tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/**
 * Asks before deleting the selected records; their files go too only when the box is ticked
 * (unticked each time the dialog opens).
 */
@Composable
internal fun BatchDeleteConfirmDialog(count: Int, onConfirm: (Boolean) -> Unit, onDismiss: () -> Unit) {
    val deleteFilesState = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("删除 $count 条记录？") },
        text = {
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = BatchDeleteToggleAction(deleteFilesState)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The row takes the click, so the box itself has no handler of its own.
                Checkbox(checked = deleteFilesState.value, onCheckedChange = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("同时删除文件")
            }
        },
        confirmButton = {
            TextButton(onClick = BatchDeleteConfirmAction(onConfirm, deleteFilesState)) {
                Text("删除", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
    )
}

@Composable
internal fun BatchOperationBar(
    selectedCount: Int,
    allSelected: Boolean,
    onToggleSelectAll: () -> Unit,
    onDeleteClick: () -> Unit,
    onCancelMultiSelect: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "已选择 $selectedCount 项",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
        )
        TextButton(onClick = onToggleSelectAll) { Text(if (allSelected) "取消全选" else "全选") }
        // Nothing selected leaves nothing to delete.
        TextButton(onClick = onDeleteClick, enabled = selectedCount > 0) {
            Text("删除", color = if (selectedCount > 0) MaterialTheme.colorScheme.error else Color.Unspecified)
        }
        TextButton(onClick = onCancelMultiSelect) { Text("取消") }
    }
}

@Composable
internal fun PlatformChipRow(
    selectedFilterKeys: Set<String>,
    availableFilterChips: List<HistoryFilterChip>,
    onFilterKeySelected: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        availableFilterChips.forEach { chip ->
            FilterChip(
                selected = chip.key in selectedFilterKeys,
                onClick = { onFilterKeySelected(chip.key) },
                label = { Text(chip.label) },
            )
        }
    }
}

/** The header's controls swap with a fade while the new row drops in from above. */
internal class HistoryTransitionSpec(private val duration: Int) : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Int>): ContentTransform =
        (fadeIn(tween(duration)) + slideInVertically(tween(duration)) { -it / 2 }) togetherWith
            (fadeOut(tween(duration)) + slideOutVertically(tween(duration)) { it / 2 })
}

/**
 * The task's thumbnail (thumbnailUrl, scaled as contentScale says) under a play icon, or a music
 * note for an audio file. Without a thumbnail, while it loads or when it fails, the brand colour
 * stands in its place. showOverlay adds a darker disc behind the icon.
 */
@Composable
internal fun ThumbnailPreview(task: DownloadTask, modifier: Modifier, showOverlay: Boolean, contentScale: ContentScale) {
    val isAudio = remember(task.filePath) {
        task.filePath.isNotBlank() && mimeTypeOf(File(task.filePath)).startsWith("audio/")
    }
    val thumbnail by produceState<ImageBitmap?>(null, task.thumbnailUrl) {
        if (task.thumbnailUrl.isNotBlank()) value = withContext(Dispatchers.IO) {
            runCatching { URL(task.thumbnailUrl).openStream().use(BitmapFactory::decodeStream)?.asImageBitmap() }.getOrNull()
        }
    }
    Box(modifier = modifier.background(brandGreen.copy(alpha = 0.85f)), contentAlignment = Alignment.Center) {
        thumbnail?.let { Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = contentScale) }
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(if (showOverlay) Color.Black.copy(alpha = 0.3f) else Color.Transparent, MaterialTheme.shapes.extraLarge),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (isAudio) Icons.Rounded.MusicNote else Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = Color.White,
            )
        }
    }
}
