// Stand-in for the Google Mobile Ads SDK (play-services-ads): MobileAds.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Reports completion without initializing, unlike the real SDK.
        FullScreenAd.post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}
