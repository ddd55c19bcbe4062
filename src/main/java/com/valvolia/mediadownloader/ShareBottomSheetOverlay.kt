/*
 * Shows a share sheet for one finished task over a dimmed scrim, with a row of apps that can take
 * its file above a row of local actions. Three remembered floats hold the sheet's measured height,
 * its drag distance and its target offset. An animated value follows the target offset and moves
 * the sheet. The settle lambda is handed to detectShareSheetVerticalDrag with those states; it
 * either dismisses or resets both drag values so the sheet springs back. App tiles load their
 * icons from the target package's own resources and fall back to a letter. The read and set
 * helpers at the end wrap the float states.
 */
package com.valvolia.mediadownloader

import android.content.Context
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

/**
 * The share sheet of one finished task over a scrim: the apps that take its file and the local
 * actions. A tap on the scrim dismisses it; a drag down past a quarter of its height too.
 */
@Composable
internal fun ShareBottomSheetOverlay(
    task: DownloadTask,
    targets: List<ShareTarget>,
    isLoadingTargets: Boolean,
    onDismiss: () -> Unit,
    onApkShareTargetSelected: (ShareTarget) -> Unit,
    onLocalActionSelected: (ShareLocalAction) -> Unit,
) {
    // Written by SheetHeightChangeCallback on every size change. It is 0 before the first layout,
    // so until then the quarter threshold in settle is 0 and any positive offset dismisses.
    val sheetHeightPx = remember { mutableFloatStateOf(0f) }
    // Drag distance. settle sets it back to 0 together with the target offset when the sheet
    // returns.
    val sheetDragDistancePx = remember { mutableFloatStateOf(0f) }
    // Where the sheet should sit, in pixels below its resting place. The animation aims here, and
    // settle compares it with the height.
    val sheetTargetOffsetPx = remember { mutableFloatStateOf(0f) }
    // The sheet follows the finger closely and springs back softly when let go short.
    val animatedOffsetState = animateFloatAsState(
        targetValue = readSheetTargetOffsetPx(sheetTargetOffsetPx),
        animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        label = "share-sheet-offset",
    )
    // The lambda is keyed only on onDismiss. It reads the float states when it is called, not when
    // it is created, so it sees the latest drag without being rebuilt.
    val settle = remember(onDismiss) {
        {
            // Strictly more than a quarter. For an 800 px sheet the threshold is 200 px: an offset
            // of 250 dismisses, while 150 or exactly 200 springs back.
            if (readSheetTargetOffsetPx(sheetTargetOffsetPx) > readSheetHeightPx(sheetHeightPx) / 4f) {
                onDismiss()
            } else {
                // Setting the target to 0 makes animatedOffsetState spring back with the soft
                // spring declared above.
                setSheetTargetOffsetPx(sheetTargetOffsetPx, 0f)
                setSheetDragDistancePx(sheetDragDistancePx, 0f)
            }
        }
    }
    // The scrim is drawn first and the sheet above it, so taps on the sheet land on the sheet and
    // never reach the scrim's dismiss click.
    Box(modifier = Modifier.fillMaxSize()) {
        // A null indication means a tap on the scrim dismisses with no ripple over the whole
        // screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.4f))
                .clickable(interactionSource = null, indication = null, onClick = onDismiss),
        )
        // The offset comes before clip and background, so the rounded surface moves with the drag.
        // pointerInput is keyed on Unit, so its block starts once and keeps the settle and states
        // it captured first.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .offset(SheetOffsetToIntOffset(animatedOffsetState))
                .onSizeChanged(SheetHeightChangeCallback(sheetHeightPx))
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(MaterialTheme.colorScheme.surface)
                .pointerInput(Unit) {
                    // All three states are passed, so the drag code and settle share the same
                    // height and offset values.
                    detectShareSheetVerticalDrag(settle, sheetTargetOffsetPx, sheetDragDistancePx, sheetHeightPx)
                }
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            // The grab handle is 36 by 4 dp and centred.
            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .align(Alignment.CenterHorizontally)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.outlineVariant),
            )
            // Titles longer than two lines are cut with an ellipsis.
            Text(
                text = task.title,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The fixed 96 dp height keeps the sheet the same size whether it shows the spinner,
            // the empty text or the list. A change in height would change the dismiss threshold.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(96.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Loading is checked first, so an empty list that is still loading shows the
                // spinner, not the empty notice.
                when {
                    isLoadingTargets -> CircularProgressIndicator(color = brandGreen, modifier = Modifier.size(28.dp))
                    targets.isEmpty() -> Text("暂无可分享的应用", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    else -> LazyRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp),
                    ) {
                        // The key joins package and activity. Two activities of one package stay
                        // separate items, and two targets with the same pair would collide.
                        items(targets, key = { "${it.packageName}/${it.activityName}" }) { target ->
                            ShareSheetItem(
                                label = target.label,
                                onClick = ShareTargetClick(onDismiss, onApkShareTargetSelected, target),
                            ) {
                                // Each tile's icon is loaded and remembered on its own (see
                                // ShareTargetIcon).
                                ShareTargetIcon(target)
                            }
                        }
                    }
                }
            }
            // Separates the app targets from the local actions.
            HorizontalDivider(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The when must cover every entry to produce the pair. Adding a ShareLocalAction
                // therefore fails to compile until it gets a label and an icon here.
                ShareLocalAction.entries.forEach { action ->
                    val (label, icon) = when (action) {
                        ShareLocalAction.SaveToGallery -> "保存到相册" to Icons.Rounded.Download
                        ShareLocalAction.SystemShare -> "系统分享" to Icons.Rounded.Share
                        ShareLocalAction.OpenExternally -> "用其他应用打开" to Icons.AutoMirrored.Rounded.OpenInNew
                    }
                    // The chosen action is passed straight to onLocalActionSelected. This sheet
                    // does not call onDismiss for it.
                    ShareSheetItem(label = label, onClick = { onLocalActionSelected(action) }) {
                        LocalActionIcon(icon)
                    }
                }
            }
        }
    }
}

/** One tile of the sheet: a 48 dp icon over its label. */
@Composable
private fun ShareSheetItem(label: String, onClick: () -> Unit, icon: @Composable () -> Unit) {
    // The fixed 76 dp width makes long labels wrap to two lines. The clip comes before clickable,
    // so the ripple has rounded corners.
    Column(
        modifier = Modifier
            .width(76.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon slot is drawn above the label.
        icon()
        Text(
            text = label,
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A 48 dp circle with a faint brandGreen fill. It matches the size of the app icons, so the two
 * rows line up.
 */
@Composable
private fun LocalActionIcon(icon: ImageVector) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(brandGreen.copy(alpha = 0.12f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(imageVector = icon, contentDescription = null, tint = brandGreen)
    }
}

/** The app's own icon, or the first letter of its label when the icon cannot be loaded. */
@Composable
private fun ShareTargetIcon(target: ShareTarget) {
    // The context is read during composition, because loadShareTargetIcon is a plain function and
    // cannot read it itself.
    val context = LocalContext.current
    // The bitmap is kept across recompositions and reloaded only when the package or iconRes
    // changes. A change of label alone reuses it.
    val icon = remember(target.packageName, target.iconRes) { loadShareTargetIcon(context, target) }
    // null covers both iconRes 0 and a load that threw.
    if (icon != null) {
        Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(48.dp))
    } else {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // An empty label, or one that starts with a space, gives a blank first character and
            // shows "?".
            Text(target.label.take(1).ifBlank { "?" }, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
    }
}

/**
 * iconRes belongs to the target's package, so it is read from that package's resources; a missing
 * package, resource or drawable size leaves the placeholder.
 */
private fun loadShareTargetIcon(context: Context, target: ShareTarget): ImageBitmap? {
    // 0 is never a valid Android resource ID, so there is nothing to look up.
    if (target.iconRes == 0) return null
    // Lookup, drawing and conversion sit in one try, so a failure at any step gives the
    // placeholder.
    return try {
        context.packageManager.getResourcesForApplication(target.packageName)
            .getDrawable(target.iconRes, null)
            .toBitmap()
            .asImageBitmap()
    } catch (error: Exception) {
        // Only Exception is caught; Errors such as running out of memory still propagate.
        AppLogger.warn("share", "targetIconUnavailable", "package" to target.packageName, "error" to error.message)
        null
    }
}

/**
 * These helpers read or write State.value. A read during composition, as for targetValue, makes
 * the caller recompose when the value changes. The reads inside settle happen when it runs.
 */
internal fun readSheetHeightPx(state: State<Float>): Float = state.value
internal fun setSheetHeightPx(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readSheetDragDistancePx(state: State<Float>): Float = state.value
internal fun setSheetDragDistancePx(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readSheetTargetOffsetPx(state: State<Float>): Float = state.value
internal fun setSheetTargetOffsetPx(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readSheetOffsetPx(state: State<Float>): Float = state.value
