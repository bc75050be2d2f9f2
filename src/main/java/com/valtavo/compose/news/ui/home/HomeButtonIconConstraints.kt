/*
 * Places an element against two references: its top aligns with the background's top, and its
 * start follows the icon reference.
 */
package com.valtavo.compose.news.ui.home

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class HomeButtonIconConstraints(
    private val bg: ConstrainedLayoutReference,
    private val icon: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = with(scope) {
        top.linkTo(bg.top)
        // Links to the icon's end, not its start, so the element sits 16dp after that reference.
        start.linkTo(icon.end, margin = 16.dp)
        // Wraps its content but may shrink when constraints leave less room.
        width = Dimension.preferredWrapContent
    }
}
