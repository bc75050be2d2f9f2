/*
 * Centers a composable horizontally and places its bottom 20dp above the server reference; unlike
 * AdLayout, no goneMargin is set.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class ServerLayout(
    private val server: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(server.top, margin = 20.dp)
        constrainAs.centerHorizontallyTo(constrainAs.parent)
    }
}
