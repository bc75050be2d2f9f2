/*
 * Per-site ad settings where only adType is required; the defaults give a probability of 0.0 and
 * clickable and connectClickable values of 1.0.
 */
package com.valtavo.compose.news.bean

data class AdSiteBean constructor(
    val adType: AdType,
    /**
     * 概率
     * point
     */
    val probability: Double = 0.0,
    /**
     * 可点击概率
     * point
     */
    val clickable: Double = 1.0,
    /**
     * 连接时可点击概率
     * point
     */
    val connectClickable: Double = 1.0,
    /**
     * 广告id
     */
    val unitId: String? = null,
    /**
     * 是否展示媒体
     */
    val showMedia: Boolean = false
)
