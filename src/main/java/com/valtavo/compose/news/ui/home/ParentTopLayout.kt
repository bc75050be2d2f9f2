/*
 * Centers a composable horizontally and pins its top to the parent's top.
 */
package com.valtavo.compose.news.ui.home

import androidx.constraintlayout.compose.ConstrainScope

object ParentTopLayout : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerHorizontallyTo(constrainAs.parent)
        constrainAs.top.linkTo(constrainAs.parent.top)
    }
}
