/*
 * Mirrors each RatingBar change, whether from the user or from code, into a Compose state holder.
 */
package com.valtavo.compose.news.ui.dialog

import android.widget.RatingBar
import androidx.compose.runtime.MutableState

class RatingChangeListener(private val stars: MutableState<Float>) : RatingBar.OnRatingBarChangeListener {
    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        stars.value = rating
    }
}
