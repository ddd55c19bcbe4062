/*
 * Reloads the login states before switching to the website logins page, so the list already holds
 * current data when the page animates in.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SettingsScreenOpenWebsiteLogins(
    private val appSettings: AppSettings,
    private val loginStates: MutableState<List<WebsiteLoginState>>,
    private val activePage: MutableState<SettingsSubPage>
) : () -> Unit {
    override fun invoke() {
        settingsScreenRefreshLoginStates(appSettings, loginStates)
        activePage.value = SettingsSubPage.WebsiteLogins
    }
}
