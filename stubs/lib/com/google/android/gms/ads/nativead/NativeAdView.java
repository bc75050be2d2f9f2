// Stand-in for the Google Mobile Ads SDK: nativead.NativeAdView. setNativeAd binds the ad's assets
// to the views it was given, records the impression and reports clicks on those views.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class NativeAdView extends FrameLayout {
    private View headlineView;
    private View callToActionView;
    private View advertiserView;
    private View storeView;
    private View starRatingView;
    private MediaView mediaView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getHeadlineView() {
        return headlineView;
    }

    public void setHeadlineView(View view) {
        headlineView = view;
    }

    public View getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(View view) {
        callToActionView = view;
    }

    public View getAdvertiserView() {
        return advertiserView;
    }

    public void setAdvertiserView(View view) {
        advertiserView = view;
    }

    public View getStoreView() {
        return storeView;
    }

    public void setStoreView(View view) {
        storeView = view;
    }

    public View getStarRatingView() {
        return starRatingView;
    }

    public void setStarRatingView(View view) {
        starRatingView = view;
    }

    public MediaView getMediaView() {
        return mediaView;
    }

    public void setMediaView(MediaView view) {
        mediaView = view;
    }

    /**
     * Unlike the real SDK, where the app fills the asset views itself, this writes the text and
     * rating into them; the media view is left unbound.
     */
    public void setNativeAd(NativeAd ad) {
        bindText(headlineView, ad.getHeadline());
        bindText(callToActionView, ad.getCallToAction());
        bindText(advertiserView, ad.getAdvertiser());
        bindText(storeView, ad.getStore());
        if (starRatingView instanceof RatingBar && ad.getStarRating() != null) {
            ((RatingBar) starRatingView).setRating(ad.getStarRating().floatValue());
        }
        for (View view : new View[]{this, headlineView, callToActionView, advertiserView, storeView, starRatingView}) {
            if (view != null) view.setOnClickListener(v -> ad.recordClick());
        }
        ad.recordImpression();
    }

    private static void bindText(View view, String text) {
        if (view instanceof TextView && text != null) ((TextView) view).setText(text);
    }
}
