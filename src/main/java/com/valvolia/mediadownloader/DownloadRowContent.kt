/*
 * Renders one download entry as a horizontal row: a cropped thumbnail on the left, and the title
 * above a platform-and-size caption on the right. The class is itself the composable lambda, so
 * the caller passes an instance wherever a `@Composable () -> Unit` is expected. The task and
 * settings are fixed at construction. The platform label is computed from the task's source URL
 * and the referer stored in settings for it.
 */
package com.valvolia.mediadownloader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each instance renders one task. Calling it inside composition draws the row; the captured task
 * and settings are read on each recomposition.
 */
internal class DownloadRowContent(
    private val task: DownloadTask,
    private val settings: AppSettings,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .padding(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Clipping the box rounds the thumbnail's corners. Crop scaling fills the whole 80×60
            // area, so images with other aspect ratios are trimmed instead of letterboxed.
            Box(
                modifier = Modifier
                    .size(width = 80.dp, height = 60.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                ThumbnailPreview(
                    task = task,
                    modifier = Modifier.fillMaxSize(),
                    showOverlay = false,
                    contentScale = ContentScale.Crop,
                )
            }

            Spacer(modifier = Modifier.width(12.dp))

            // The 60dp height matches the thumbnail. SpaceBetween pins the title to the top and
            // the caption to the bottom. The weight gives this column all the width left after the
            // thumbnail and spacer.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // With minLines and maxLines both 2, the title always takes two lines, so every
                // row keeps the same layout; longer titles end with an ellipsis.
                Text(
                    task.title,
                    style = MaterialTheme.typography.bodySmall.copy(lineHeight = 16.sp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    minLines = 2,
                )

                // 平台/来源名 + 文件大小
                val platformLabel = remember(task.sourceUrl) {
                    platformOrSourceName(task.sourceUrl, settings.storedRefererForUrl(task.sourceUrl))
                }
                // A zero or negative byte count shows the fallback label instead of a size; the
                // text is recomputed only when totalBytes changes.
                val sizeText = remember(task.totalBytes) {
                    if (task.totalBytes > 0L) task.totalBytes.toReadableSize() else "未知大小"
                }
                Text(
                    text = "$platformLabel · $sizeText",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
