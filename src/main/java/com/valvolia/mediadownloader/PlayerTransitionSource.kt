/*
 * Where the player was opened from: the active task or the history.
 */
package com.valvolia.mediadownloader

enum class PlayerTransitionSource {
    ActiveTask,
    History
}
