/*
 * Runs the location navigation callback only when the home view state is not loading, dropping
 * clicks made during loading.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.runtime.State

class GuardedLocationAction(
    private val toLocation: () -> Unit,
    private val viewState: State<HomeViewModel.HomeViewState>,
) : () -> Unit {
    override fun invoke() {
        if (!readViewState(viewState).isLoading) {
            toLocation()
        }
    }
}
