/*
 * Builds an option's key by joining its selector and label with no separator.
 */
package com.valvolia.mediadownloader

import com.valvolia.mediadownloader.engine.DownloadFormatOption

internal object HomeUiFormatOptionKey : (DownloadFormatOption) -> String {
    override fun invoke(option: DownloadFormatOption): String = option.selector + option.label
}
