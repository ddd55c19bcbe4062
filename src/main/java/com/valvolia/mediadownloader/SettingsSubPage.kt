/*
 * The settings screen's main page and its five sub-pages.
 */
package com.valvolia.mediadownloader

enum class SettingsSubPage {
    Main,
    Storage,
    SupportedSites,
    WebsiteLogins,
    FormatPreference,
    NetworkPreference
}
