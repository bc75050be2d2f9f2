/*
 * Formats durations and money amounts and tests whether a timestamp is at least a day old.
 */
package com.valtavo.compose.news.utils

import java.text.DecimalFormat

fun formatDuration(duration: Long): String {
    // Whole days are dropped first, so the result wraps every 24 h: 90,061,000 ms (1 d 1 h 1 m 1
    // s) gives "01:01:01".
    val _duration = duration % (1000 * 60 * 60 * 24)
    val hours = _duration / (1000 * 60 * 60)
    val minutes = (_duration % (1000 * 60 * 60)) / (1000 * 60)
    val seconds = ((_duration % (1000 * 60 * 60)) % (1000 * 60)) / 1000
    val sb = StringBuffer()
    if (hours < 10) {
        sb.append(0)
    }
    sb.append(hours)
    sb.append(":")
    if (minutes < 10) {
        sb.append(0)
    }
    sb.append(minutes)
    sb.append(":")
    if (seconds < 10) {
        sb.append(0)
    }
    sb.append(seconds)
    return sb.toString()
}



fun Double.formatMoney(): String {
    // Always two decimals and no grouping: 1234.5 gives "1234.50".
    val df = DecimalFormat("######0.00")
    return df.format(this)
}

fun isOlderThanOneDay(time: Long): Boolean {
    val currentTime = System.currentTimeMillis()
    val timeDifference = currentTime - time
    // Integer division, so this is true only once a full 24 h has passed; a future time gives zero
    // or less and returns false.
    val days = timeDifference / (1000 * 60 * 60 * 24)  // Convert milliseconds to days
    return days > 0
}
