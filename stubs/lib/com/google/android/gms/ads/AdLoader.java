// Stand-in for the Google Mobile Ads SDK: AdLoader and its Builder (native ads).
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * Offline here: an empty unit id fails, any other yields a headline-only ad, and native ad
     * options are ignored, unlike the real SDK.
     */
    public void loadAd(AdRequest request) {
        FullScreenAd.post(() -> {
            if (builder.adUnitId.isEmpty()) {
                if (builder.listener != null) builder.listener.onAdFailedToLoad(FullScreenAd.invalidUnitId());
            } else {
                builder.onLoaded.onNativeAdLoaded(new NativeAd(builder.adUnitId, builder.listener));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener onLoaded;
        private AdListener listener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            onLoaded = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
