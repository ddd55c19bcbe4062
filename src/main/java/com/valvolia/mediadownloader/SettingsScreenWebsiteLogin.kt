/*
 * Starts the website login flow for a given site name. The launcher, context and pending-task
 * state are fixed when the object is built, and each call passes them with the site to
 * settingsScreenStartWebsiteLogin. This class adds no other behavior.
 */
package com.valvolia.mediadownloader

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class SettingsScreenWebsiteLogin(
    private val websiteLoginLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val pendingLoginTask: MutableState<DownloadTask?>
) : (String) -> Unit {
    override fun invoke(site: String) {
        settingsScreenStartWebsiteLogin(
            websiteLoginLauncher,
            context,
            pendingLoginTask,
            site
        )
    }
}
