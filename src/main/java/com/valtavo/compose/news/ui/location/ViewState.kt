/*
 * Immutable screen state whose optional address info stays null until one is set.
 */
package com.valtavo.compose.news.ui.location

import com.valtavo.compose.news.bean.AddressInfoBean

data class ViewState(
    val info: AddressInfoBean? = null,
) {
    fun withInfo(info: AddressInfoBean?): ViewState = this.copy(info = info)

}
