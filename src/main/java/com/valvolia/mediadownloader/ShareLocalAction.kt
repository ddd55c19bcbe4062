/*
 * Three local share actions: save to gallery, system share, open externally.
 */
package com.valvolia.mediadownloader

enum class ShareLocalAction {
    SaveToGallery,
    SystemShare,
    OpenExternally
}
