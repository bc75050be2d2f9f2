/*
 * Polls a cache for a native ad for the error screen. A flow launched in init ticks once per
 * second, and each tick looks up the "error_native" cache entry until an ad is stored. The ad
 * reaches the UI through a read-only StateFlow of ViewState.
 */
package com.valtavo.compose.news.ui.error

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valtavo.compose.news.ad.AdmobAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ErrorViewModel : ViewModel() {
    private val mutableState = MutableStateFlow(ViewState())
    val state: StateFlow<ViewState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            flow {
                // Counting from 10 down to 0 gives 11 ticks, each after a one-second delay, so the
                // cache is checked for about 11 seconds at most.
                for (i in 10 downTo 0) {  // 设置倒计时的时间
                    delay(1000)  // 每秒执行一次
                    emit(i)
                }
            }.catch {
                it.message
            }.collect {
                withContext(Dispatchers.Main) {
                    // Once an ad is stored, later ticks skip the cache lookup.
                    if (mutableState.value.nativeAd == null) {
                        AdmobAd.nativeCache.getFromCache(
                            "error_native"
                        )?.let { bean ->
                            mutableState.value = mutableState.value.copy(nativeAd = bean.ad!!)
                            // Cancels the scope of this withContext block once an ad was found
                            cancel()
                        }
                    }
                }
            }
        }
    }
}
