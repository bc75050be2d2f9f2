// Stand-in for the Google Mobile Ads SDK: nativead.NativeAd. A loaded ad carries its unit id as
// headline and no other assets.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class NativeAd {
    private final String headline;
    private final AdListener listener;
    private final ResponseInfo responseInfo = new ResponseInfo(null);
    private OnPaidEventListener paidListener;
    private boolean impressed;

    public NativeAd(String headline, AdListener listener) {
        this.headline = headline;
        this.listener = listener;
    }

    public String getHeadline() {
        return headline;
    }

    public String getCallToAction() {
        return null;
    }

    public String getAdvertiser() {
        return null;
    }

    public String getStore() {
        return null;
    }

    public Double getStarRating() {
        return null;
    }

    public Image getIcon() {
        return null;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void destroy() {
        paidListener = null;
    }

    /**
     * Fires impression and a zero-value paid event at most once, as soon as a view binds the ad,
     * whereas the real SDK waits until the ad is visible.
     */
    void recordImpression() {
        if (impressed) return;
        impressed = true;
        FullScreenAd.post(() -> {
            if (listener != null) listener.onAdImpression();
            if (paidListener != null) paidListener.onPaidEvent(new AdValue(0, "USD", 0));
        });
    }

    void recordClick() {
        if (listener != null) listener.onAdClicked();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
