/*
 * Binds one link and its cookie and referer headers to the view model's engine. resolve asks the
 * engine for the link's formats, passing the video, audio and quality preferences as appSettings
 * holds them at call time.
 */
package com.valvolia.mediadownloader

import com.valvolia.mediadownloader.engine.FormatResolveResult

class PrototypeFormatResolver(
    private val model: MediaDownloaderViewModel,
    private val cleanUrl: String,
    private val cookieHeader: String,
    private val refererHeader: String
) {
    suspend fun resolve(): FormatResolveResult {
        return model.downloadEngine.resolveFormats(
            cleanUrl,
            cookieHeader,
            refererHeader,
            model.appSettings.videoFormat,
            model.appSettings.audioFormatPreferred,
            model.appSettings.audioQuality
        )
    }
}
