// Stand-in for the Singular SDK (not served by Maven Central): one ad-revenue record (platform,
// currency, revenue, unit id, network).
package com.singular.sdk;

public class SingularAdData {
    public final String platform;
    public final String currency;
    public final double revenue;
    public String adUnitId;
    public String network;

    public SingularAdData(String platform, String currency, double revenue) {
        this.platform = platform;
        this.currency = currency;
        this.revenue = revenue;
    }

    public SingularAdData withAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public SingularAdData withNetworkName(String network) {
        this.network = network;
        return this;
    }
}
