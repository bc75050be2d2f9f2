/*
 * A mutable holder for a nullable ad of any type, with its tag, cache site and load time.
 */
package com.valtavo.compose.news.bean

data class CacheAdBean<T> constructor(
    var ad: T?,
    var tag: String,
    var cacheSite: String,
    var loadTime: Long
)
