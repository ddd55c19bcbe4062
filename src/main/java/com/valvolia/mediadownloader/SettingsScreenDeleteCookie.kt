/*
 * Removes the stored cookie for a login entry's host, then reloads the login list so the change
 * shows at once.
 */
package com.valvolia.mediadownloader

import androidx.compose.runtime.MutableState

internal class SettingsScreenDeleteCookie(
    private val appSettings: AppSettings,
    private val loginStates: MutableState<List<WebsiteLoginState>>
) : (WebsiteLoginState) -> Unit {
    override fun invoke(state: WebsiteLoginState) {
        appSettings.deleteCookieForHost(state.host)
        settingsScreenRefreshLoginStates(appSettings, loginStates)
    }
}
