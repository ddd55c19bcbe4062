/*
 * Starts the given launcher with a null input; the picked result comes back through the launcher's
 * own callback, not from this call.
 */
package com.valvolia.mediadownloader

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class SettingsScreenOpenDocumentTree(
    private val documentTreeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>
) : () -> Unit {
    override fun invoke() {
        documentTreeLauncher.launch(null)
    }
}
