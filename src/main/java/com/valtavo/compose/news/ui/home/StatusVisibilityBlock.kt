/*
 * Shows a composable only when the home view state's showStatus is true, otherwise marks it Gone.
 * It places the composable 16dp below the status reference, centered horizontally.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Visibility

class StatusVisibilityBlock(
    private val status: ConstrainedLayoutReference,
    private val viewState: State<HomeViewModel.HomeViewState>,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        // The view state is read on each invoke, so visibility follows the current showStatus
        // value.
        constrainAs.visibility =
            if (readViewState(viewState).showStatus) {
                Visibility.Visible
            } else {
                Visibility.Gone
            }
        constrainAs.top.linkTo(status.bottom, margin = 16.dp)
        constrainAs.centerHorizontallyTo(constrainAs.parent)
    }
}
