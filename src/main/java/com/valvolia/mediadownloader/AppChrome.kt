/*
 * Draws the app's fixed chrome: a top bar whose title shrinks as the page scrolls, a floating
 * three-tab bottom bar and a fading notice capsule. The caller owns the collapse as a
 * MutableFloatState: updateActiveBrandCollapse clamps every write to it, and CollapsingBrandTopBar
 * hands the state to the title's graphics layer. The bottom bar and the notice both take a
 * HazeState and blur what lies behind them through hazeChild, so the content beneath has to be
 * registered as the haze source with that same state. brandGreen is also used by the Home screen.
 */
package com.valvolia.mediadownloader

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.FilterList
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild

/** The app's brand colour: the bar, the accents and the notice's check. */
internal val brandGreen = Color(0xFF2E9E5B)

/**
 * isErrorNotice matches these words as plain substrings anywhere in a notice, so one hit marks the
 * whole message as an error, and an empty message matches none.
 */
private val ERROR_NOTICE_WORDS = listOf("失败", "无效", "错误", "无法", "不存在")

/** A notice that reports something that went wrong, shown with the error glyph. */
internal fun String.isErrorNotice(): Boolean = ERROR_NOTICE_WORDS.any { contains(it) }

/** Stores the brand bar's collapse, kept within 0..range. */
internal fun updateActiveBrandCollapse(brandCollapseRangePx: Float, activeBrandCollapsePx: MutableFloatState, nextCollapse: Float) {
    // coerceIn throws if brandCollapseRangePx is negative, so the range must be at least 0. With a
    // range of 120, a request of 150 stores 120 and a request of -10 stores 0.
    val collapse = nextCollapse.coerceIn(0f, brandCollapseRangePx)
    // The value is compared before writing, so repeated requests past either end leave the state
    // untouched.
    if (collapse != activeBrandCollapsePx.floatValue) activeBrandCollapsePx.floatValue = collapse
}

/**
 * The brand bar: the app's name, shrinking as the page scrolls, and on History the filter toggle.
 */
@Composable
internal fun CollapsingBrandTopBar(
    selectedTab: AppTab,
    collapsePx: MutableFloatState,
    rangePx: Float,
    isFilterExpanded: Boolean,
    onFilterExpandedChange: (Boolean) -> Unit,
    hasActiveFilters: Boolean,
    isMultiSelectActive: Boolean,
) {
    val view = LocalView.current
    // background comes before statusBarsPadding, so the fill also covers the status-bar inset.
    // height applies after that padding, so the content row is 64 dp tall below the inset.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .height(64.dp)
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the filter button leaves. The layer receives
        // the MutableFloatState itself rather than a float read from it, so this composable never
        // reads the collapse value.
        Text(
            text = stringResource(R.string.app_name),
            modifier = Modifier
                .weight(1f)
                .graphicsLayer(CollapsingTitleGraphicsLayer(collapsePx, rangePx)),
            color = brandGreen,
            fontWeight = FontWeight.Bold,
            fontSize = 26.sp,
        )
        // The filter toggle hides while multi-select is active. Its tint is brand green whenever a
        // filter is active or the panel is open, even if no filter is set.
        if (selectedTab == AppTab.History && !isMultiSelectActive) {
            IconButton(onClick = FilterToggleClick(view, onFilterExpandedChange, isFilterExpanded)) {
                Icon(
                    imageVector = Icons.Rounded.FilterList,
                    contentDescription = "筛选",
                    tint = if (hasActiveFilters || isFilterExpanded) brandGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The floating bottom bar with the three tabs, blurred against the content behind it.
 */
@Composable
internal fun TelegramStyleBottomBar(
    selectedTab: AppTab,
    onTabSelected: (AppTab) -> Unit,
    modifier: Modifier,
    hazeState: HazeState,
) {
    val shape = RoundedCornerShape(32.dp)
    // navigationBarsPadding comes first, so the bar floats above the system navigation area. clip
    // comes before hazeChild, so the blur is cut to the 32 dp rounded corners.
    Row(
        modifier = modifier
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 16.dp)
            .fillMaxWidth()
            .height(66.dp)
            .clip(shape)
            .hazeChild(
                state = hazeState,
                style = HazeDefaults.style(backgroundColor = Color.White, tint = HazeTint(Color.White.copy(alpha = 0.86f)), blurRadius = 20.dp),
            ),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The when blocks below have no else, so a new AppTab entry will not compile until it gets
        // an icon and a label here. Each column takes weight 1, so the tabs share the width
        // equally.
        AppTab.entries.forEach { tab ->
            val selected = tab == selectedTab
            val color = if (selected) brandGreen else MaterialTheme.colorScheme.onSurfaceVariant
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable { onTabSelected(tab) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = when (tab) {
                        AppTab.Home -> Icons.Rounded.Download
                        AppTab.History -> Icons.Rounded.History
                        AppTab.Settings -> Icons.Rounded.Settings
                    },
                    contentDescription = null,
                    tint = color,
                )
                Text(
                    text = when (tab) {
                        AppTab.Home -> "下载"
                        AppTab.History -> "历史"
                        AppTab.Settings -> "设置"
                    },
                    color = color,
                    fontSize = 12.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * The notice capsule above the bottom bar; it fades out with the last message it showed.
 */
@Composable
internal fun BottomNotice(message: String?, hazeState: HazeState, modifier: Modifier) {
    // This state starts empty and is overwritten during composition whenever a non-null message
    // arrives.
    var lastMessage by remember { mutableStateOf("") }
    if (message != null) lastMessage = message
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // Visibility follows message, but the content draws lastMessage, so when message goes from
        // some text to null, the fade starts with that text still shown.
        AnimatedVisibility(visible = message != null, enter = fadeIn(), exit = fadeOut()) {
            Box(contentAlignment = Alignment.Center) {
                // The explicit label makes BottomNoticeContent an extension on the
                // BoxWithConstraints scope, reached through the nested AnimatedVisibility and Box
                // scopes.
                this@BoxWithConstraints.BottomNoticeContent(hazeState = hazeState, displayMessage = lastMessage)
            }
        }
    }
}
