/*
 * A mutable pair of a count and a Long time.
 */
package com.valtavo.compose.news.bean

data class CountBean(var count: Int, var time: Long)
