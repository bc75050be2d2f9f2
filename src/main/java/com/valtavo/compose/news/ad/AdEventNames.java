/*
 * Holds the ad load event name, exposed as a constant and through a getter.
 */
package com.valtavo.compose.news.ad;

public final class AdEventNames {

    public static final String adLoadEvent = "admob_load";

    public static final String getAdLoadEvent() {
        return adLoadEvent;
    }
}
