/*
 * Places an element relative to a background reference: centered vertically on it and pulled in
 * from its end edge.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class HomeButtonBgConstraints(
    private val bg: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        centerVerticallyTo(bg)
        // The 21dp margin keeps the element inset from the background's end.
        end.linkTo(bg.end, margin = 21.dp)
    }
}
