/*
 * Places a name element under the background and aligned with a reference, and hides it entirely
 * when no node value was given.
 */
package com.valtavo.compose.news.ui.home

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.Visibility
import com.valtavo.compose.news.bean.NodeBean

internal class HomeButtonNameConstraints(
    private val value: NodeBean?,
    private val bg: ConstrainedLayoutReference,
    private val name: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        // Gone, unlike Invisible, also drops the element's space from the layout, so a null node
        // leaves no gap.
        visibility = when(value) {
            null -> Visibility.Gone
            else -> Visibility.Visible
        }
        bottom.linkTo(bg.bottom)
        // The start edge aligns with the name reference's start edge.
        start.linkTo(name.start)
        // Width comes from the constraints, not from the text's measured size.
        width = Dimension.fillToConstraints
    }
}
