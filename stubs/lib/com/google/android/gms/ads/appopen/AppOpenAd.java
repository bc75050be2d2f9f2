// Stand-in for the Google Mobile Ads SDK: appopen.AppOpenAd and its load callback.
package com.google.android.gms.ads.appopen;

import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd extends FullScreenAd {
    private AppOpenAd(String adUnitId) {
        super(adUnitId);
    }

    /**
     * Loads without network; only an empty unit id fails, unlike the real SDK.
     */
    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        post(() -> {
            if (adUnitId.isEmpty()) callback.onAdFailedToLoad(invalidUnitId());
            else callback.onAdLoaded(new AppOpenAd(adUnitId));
        });
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd ad) {
        }

        public void onAdFailedToLoad(LoadAdError error) {
        }
    }
}
