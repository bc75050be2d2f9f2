/*
 * Constraint lambda that centers the constrained composable on its parent, both horizontally and
 * vertically.
 */
package com.valtavo.compose.news.ui.home

import androidx.constraintlayout.compose.ConstrainScope

object HomeButtonCenterConstrain : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.centerTo(scope.parent)
    }
}
