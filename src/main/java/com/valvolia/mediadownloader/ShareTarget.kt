/*
 * One activity that takes ACTION_SEND, with its label and icon resource.
 */
package com.valvolia.mediadownloader

data class ShareTarget(
    val label: String,
    val packageName: String,
    val activityName: String,
    val iconRes: Int
)
