/*
 * A FrameLayout that inflates a native ad layout once, finds its child views in the constructor,
 * and binds a Google Mobile Ads NativeAd into them in setNativeAd. Binding decides whether the
 * secondary line shows the store, the advertiser, nothing, or a star rating in its place. It
 * registers the matching views with the NativeAdView before calling adView.setNativeAd.
 * enabledClick switches clickability on the bound views, and setNativeAd reapplies it. The body
 * and call-to-action views get rounded backgrounds in the accent color.
 */
package com.valtavo.compose.news.ad

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.speed.vpn.compose.R

class MyAdView : FrameLayout {

    private lateinit var adView: NativeAdView
    private lateinit var headlineView: TextView
    private lateinit var secondaryView: TextView
    private lateinit var bodyView: TextView
    private lateinit var ratingBar: RatingBar
    private lateinit var callToActionView: TextView
    private lateinit var iconView: ImageView
    private lateinit var mediaView: MediaView
    private lateinit var nativeAd: NativeAd
    /**
     * The setter can run any time after construction because every lateinit view is assigned in
     * the constructor; the initial true is written to the field without calling the setter.
     */
    var enabledClick = true
        set(value) {
            field = value
            setViewsClickable()
        }
    private var accentColor = 0

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * All shorter constructors pass down to the four-argument one, so inflation and view lookup
     * happen once, whichever is used.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    )
            : super(context, attrs, defStyleAttr, defStyleRes) {

        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.admob_native_ad, this)
        // accentColor and bodyView/callToActionView must be set before the two background methods
        // below, which read them.
        accentColor = ContextCompat.getColor(context, R.color.blue)
        adView = findViewById(R.id.native_ad_view)
        headlineView = findViewById(R.id.headline)
        secondaryView = findViewById(R.id.secondary)
        bodyView = findViewById(R.id.ad_text_view)
        ratingBar = findViewById(R.id.rating_bar)
        // The rating bar only shows a rating; disabling it stops users from changing the stars.
        ratingBar.isEnabled = false
        callToActionView = findViewById(R.id.cta)
        iconView = findViewById(R.id.icon)
        mediaView = findViewById(R.id.media_view)
        applyStrokeBackground()
        applyFilledBackground()
    }

    /**
     * This is true only when a store is present and no advertiser is. For example, store "Play"
     * with a null advertiser gives true, while the same store with an advertiser set gives false,
     * so the advertiser branch wins.
     */
    private fun isStoreAd(nativeAd: NativeAd): Boolean {
        return !nativeAd.store.isNullOrEmpty() && nativeAd.advertiser.isNullOrEmpty()
    }

    /**
     * This covers the NativeAdView and five child views; bodyView and mediaView are not toggled
     * here.
     */
    private fun setViewsClickable() {
        adView.isClickable = enabledClick
        headlineView.isClickable = enabledClick
        secondaryView.isClickable = enabledClick
        ratingBar.isClickable = enabledClick
        iconView.isClickable = enabledClick
        callToActionView.isClickable = enabledClick
    }

    private fun applyStrokeBackground() {
        // RoundRectShape takes an x and y radius for each of the four corners, hence eight values,
        // giving 5 px corners; the null inset arguments mean no inner cut-out.
        val shape = RoundRectShape(
            floatArrayOf(
                5f,
                5f,
                5f,
                5f,
                5f,
                5f,
                5f,
                5f
            ),
            null,
            null
        )
        val background = ShapeDrawable(shape)
        background.paint.color = accentColor
        background.paint.isAntiAlias = true
        // STROKE draws only an outline, so the body text gets a bordered box rather than a filled
        // one.
        background.paint.style = Paint.Style.STROKE
        bodyView.background = background
    }

    /**
     * This builds the same kind of shape with 10 px corners and FILL, giving the call-to-action
     * button a solid accent background.
     */
    private fun applyFilledBackground() {
        val shape = RoundRectShape(
            floatArrayOf(
                10f,
                10f,
                10f,
                10f,
                10f,
                10f,
                10f,
                10f
            ),
            null,
            null
        )
        val background = ShapeDrawable(shape)
        background.paint.color = accentColor
        background.paint.isAntiAlias = true
        background.paint.style = Paint.Style.FILL
        callToActionView.background = background
    }

    /**
     * When showMedia is false, the media view is hidden but is still registered with the
     * NativeAdView.
     */
    fun setNativeAd(nativeAd: NativeAd, showMedia: Boolean = true) {
        this.nativeAd = nativeAd
        var storeOrAdvertiser = nativeAd.store
        val advertiser = nativeAd.advertiser
        val headline = nativeAd.headline
        val cta = nativeAd.callToAction
        val starRating = nativeAd.starRating
        val icon = nativeAd.icon
        // These views must be registered with the NativeAdView before adView.setNativeAd is called
        // below.
        adView.mediaView = mediaView
        adView.callToActionView = callToActionView
        adView.headlineView = headlineView

        secondaryView.visibility = View.VISIBLE

        // Three cases: for a store ad, the secondary view shows the store and is registered as
        // storeView; with a non-empty advertiser, it shows the advertiser as advertiserView;
        // otherwise its text becomes empty.
        if (isStoreAd(nativeAd)) {
            adView.storeView = secondaryView
        } else if (!advertiser.isNullOrEmpty()) {
            storeOrAdvertiser = advertiser
            adView.advertiserView = secondaryView
        } else {
            storeOrAdvertiser = ""
        }
        headlineView.text = headline
        callToActionView.text = cta
        // A null rating counts as 0, so only a positive rating swaps the text for the bar. For
        // example, 4.5 shows 4.5 stars and hides the secondary text, while null or 0.0 shows the
        // text and hides the bar. The !! below cannot fail because this test passed.
        if ((starRating ?: 0.0) > 0) {
            secondaryView.visibility = View.GONE
            ratingBar.visibility = View.VISIBLE
            ratingBar.rating = starRating!!.toFloat()
            adView.starRatingView = ratingBar
        } else {
            secondaryView.text = storeOrAdvertiser
            secondaryView.visibility = View.VISIBLE
            ratingBar.visibility = View.GONE
        }

        // Without an icon, the icon view is removed from the layout instead of keeping an empty
        // slot.
        if (icon != null) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(icon.drawable)
        } else {
            iconView.visibility = View.GONE
        }
        mediaView.visibility = if (showMedia) View.VISIBLE else View.GONE
        adView.setNativeAd(nativeAd)
        // This reapplies enabledClick after binding, so the current setting also covers the newly
        // bound ad.
        setViewsClickable()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }
}
