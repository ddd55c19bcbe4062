/*
 * Draws a one-row notice pill inside a BoxWithConstraints and caps its width at 77% of the
 * parent's maxWidth, so a 400 dp parent gives a 308 dp cap. The modifiers run in order: shadow,
 * clip, haze blur, border, then padding. Because of that order, the blur and the border stay
 * within the same 30 dp rounded shape that casts the shadow. The leading indicator depends only on
 * displayMessage. An exact match with one fixed string shows a spinner; otherwise isErrorNotice
 * chooses between an error icon and a check icon. The text is limited to one line and ends with an
 * ellipsis.
 */
package com.valvolia.mediadownloader

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild

// Notice capsule content shown inside the bottom notice
@Composable
internal fun BoxWithConstraintsScope.BottomNoticeContent(
    hazeState: HazeState, // Blur effect state for background
    displayMessage: String // Message to display
) {
    // Calculate max width for notice pill
    val noticeMaxWidth = maxWidth * 0.77f

    // Notice surface with shadow, blur effect and border
    Row(
        modifier = Modifier
            .widthIn(max = noticeMaxWidth)
            .shadow(
                elevation = 8.dp,
                shape = RoundedCornerShape(30.dp),
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.03f),
                spotColor = Color.Black.copy(alpha = 0.08f)
            )
            .clip(RoundedCornerShape(30.dp))
            .hazeChild(
                state = hazeState,
                style = HazeDefaults.style(
                    backgroundColor = Color.White,
                    tint = HazeTint(Color.White.copy(alpha = 0.82f)),
                    blurRadius = 20.dp,
                    noiseFactor = 0.02f
                )
            )
            .border(
                width = 1.dp,
                color = Color.Black.copy(alpha = 0.08f),
                shape = RoundedCornerShape(30.dp)
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon - spinner while the quality is being detected, check/error for others
        if (displayMessage == "\u6b63\u5728\u8bc6\u522b\u6e05\u6670\u5ea6") {
            // The spinner shows only when the message equals the literal exactly. Any other text,
            // even one differing only by whitespace, goes to the icon branch. The spinner is 16 dp
            // with a 2 dp stroke, so it is smaller than the 20 dp icons.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = brandGreen,
                strokeWidth = 2.dp
            )
        } else {
            // isErrorNotice is called twice, once for the image and once for the tint, and both
            // results must agree. The content description is null because the Text beside it
            // carries the message.
            Icon(
                imageVector = if (displayMessage.isErrorNotice()) Icons.Rounded.Error else Icons.Rounded.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (displayMessage.isErrorNotice()) {
                    // The error icon takes the theme's error color, so it follows whichever color
                    // scheme is active.
                    MaterialTheme.colorScheme.error
                } else {
                    // Non-error icons use brandGreen, the same color as the spinner.
                    brandGreen
                }
            )
        }

        // The gap stays 8 dp in every branch, but the spinner is 4 dp narrower than the icon (16
        // against 20). So the text starts 4 dp further left while the spinner shows.
        Spacer(modifier = Modifier.width(8.dp))

        // Message text with ellipsis overflow
        Text(
            text = displayMessage,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium.copy(
                lineHeight = 22.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}
