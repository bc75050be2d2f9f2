/*
 * Runs the list navigation callback only while the home view state is not loading; otherwise the
 * click is ignored.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.runtime.State

class GuardedListAction(
    private val toList: () -> Unit,
    private val viewState: State<HomeViewModel.HomeViewState>,
) : () -> Unit {
    override fun invoke() {
        if (!readViewState(viewState).isLoading) {
            toList()
        }
    }
}
