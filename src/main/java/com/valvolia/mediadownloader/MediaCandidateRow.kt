/*
 * Renders one media candidate as a selectable row: a radio button, a small gap, then a title
 * derived from the URL by mediaCandidateTitle with the URL itself beneath it. Tapping the button
 * writes this row's URL into the shared selectedMediaUrl state and sets manuallySelectedMedia, so
 * any composable reading those same MutableState objects sees the choice. Whether the row shows as
 * selected comes from the caller through selected; the row does not compare URLs itself.
 */
package com.valvolia.mediadownloader

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun MediaCandidateRow(
    selected: Boolean,
    manuallySelectedMedia: MutableState<Boolean>,
    selectedMediaUrl: MutableState<String?>,
    mediaUrl: String
) {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The click lambda is remembered, keyed on both states and the URL, so recompositions
        // reuse one instance until one of those changes.
        RadioButton(
            selected, onClick =
                remember(manuallySelectedMedia, selectedMediaUrl, mediaUrl) {
                    {
                        // Choosing a candidate by hand overrides the automatic pick
                        selectedMediaUrl.value = mediaUrl
                        manuallySelectedMedia.value = true
                    }
                }
        )
        Spacer(
            modifier = Modifier.width(6.dp),
        )
        // Weight 1f gives the text column the width left after the button and spacer, so long text
        // is cut with an ellipsis instead of widening the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = mediaCandidateTitle(mediaUrl),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = mediaUrl,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

}
