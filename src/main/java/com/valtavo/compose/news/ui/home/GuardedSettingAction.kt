/*
 * Runs the setting navigation callback only when the home view state reports no loading in
 * progress.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.runtime.State

class GuardedSettingAction(
    private val toSetting: () -> Unit,
    private val viewState: State<HomeViewModel.HomeViewState>,
) : () -> Unit {
    override fun invoke() {
        if (!readViewState(viewState).isLoading) {
            toSetting()
        }
    }
}
