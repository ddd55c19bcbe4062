/*
 * Where finished downloads are kept, each with a stored value, a label and a description.
 * fromValue maps a stored value back to its entry and falls back to AppPrivate for null or unknown
 * values.
 */
package com.valvolia.mediadownloader

enum class StorageLocation(
    val value: String,
    val label: String,
    val description: String
) {
    AppPrivate("app_private", "应用内保存", "下载完成后保存在应用内，需要时手动保存到系统下载目录"),
    Downloads("downloads", "系统下载目录", "下载完成后自动复制到系统下载目录，应用内仍保留一份用于打开和分享"),
    Custom("custom", "自定义保存目录", "下载完成后自动保存到您指定的文件夹目录");

    companion object {
        fun fromValue(value: String?): StorageLocation =
            entries.firstOrNull { it.value == value } ?: AppPrivate
    }
}
