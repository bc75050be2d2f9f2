/*
 * Constraint lambda that vertically centers a composable on the given reference and places its
 * start edge 28 dp after that reference's start.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class HomeButtonLeftConstrain(private val bg: ConstrainedLayoutReference) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.centerVerticallyTo(other = bg)
        scope.start.linkTo(anchor = bg.start, margin = 28.dp)
    }

}
