/*
 * Constrains a composable's bottom 20dp above the ad reference; when the ad is Gone, the margin
 * becomes 140dp instead.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

class AdLayout(
    private val ad: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(ad.top, margin = 20.dp, goneMargin = 140.dp)
    }
}
