/*
 * Dispatches the page state: code -1 calls toError, and codes 1 and 2 call toSuccess with false or
 * true first, both passing flag(). Any other code calls nothing, and clearPageState runs
 * afterwards in every case.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.runtime.State

suspend fun handlePageState(
    pageState: State<HomeViewModel.PageState>,
    viewModel: HomeViewModel,
    toSuccess: (Boolean, Boolean) -> Unit,
    toError: (Boolean) -> Unit,
) {
    val state = readPageState(pageState)
    // -1 reports an error, 1 and 2 report success
    when (state.code()) {
        -1 -> toError(state.flag())
        1 -> toSuccess(false, state.flag())
        2 -> toSuccess(true, state.flag())
    }
    viewModel.clearPageState()
}
