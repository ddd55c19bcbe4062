/*
 * Draws one format choice as a row: a radio button showing isSelected, then the option's label
 * and, when present, its detail text. Selecting reports the option through onSelect, and the row
 * holds no selection state of its own.
 */
package com.valvolia.mediadownloader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valvolia.mediadownloader.engine.DownloadFormatOption

@Composable
internal fun formatOptionRow(option: DownloadFormatOption, isSelected: Boolean, onSelect: (DownloadFormatOption) -> Unit) {
    Row(
        modifier = Modifier
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the radio button reacts to taps, because the Row and the texts have no click
        // modifier.
        RadioButton(
            selected = isSelected,
            onClick = { onSelect(option) }
        )
        Spacer(modifier = Modifier.width(6.dp))
        // Weight 1f gives the text column the remaining width, so long labels are cut with an
        // ellipsis rather than overflowing the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = option.label,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Blank or whitespace-only detail is skipped, leaving only the label line.
            if (option.detail.isNotBlank()) {
                Text(
                    text = option.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
