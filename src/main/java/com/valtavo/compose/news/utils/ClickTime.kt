/*
 * Get and set helpers for a last-click time kept in a Compose MutableState.
 */
package com.valtavo.compose.news.utils

import androidx.compose.runtime.MutableState

fun getLastClickTime(lastClickTime: MutableState<Long>): Long = lastClickTime.value

fun setLastClickTime(lastClickTime: MutableState<Long>, time: Long) {
    lastClickTime.value = time
}
