/*
 * Centers a composable horizontally between the bottom of the info reference and the top of the
 * select reference; if info is Gone, the top keeps a 73dp gap.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class InfoSelectLayout(
    private val info: ConstrainedLayoutReference,
    private val select: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.centerHorizontallyTo(constrainAs.parent)
        constrainAs.top.linkTo(info.bottom, goneMargin = 73.dp)
        constrainAs.bottom.linkTo(select.top)
    }
}
