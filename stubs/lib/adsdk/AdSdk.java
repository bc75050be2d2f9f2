// Stand-in for an ad network SDK that is only known by its callers' name: keeps the config it was
// initialised with.
package adsdk;

import android.content.Context;

public class AdSdk {
    public static AdSdkConfig config;

    public static void initialize(Context context, AdSdkConfig config) {
        AdSdk.config = config;
    }
}
