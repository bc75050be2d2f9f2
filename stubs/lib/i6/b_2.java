// Stand-in for an ad-revenue tracking SDK that is only known by its callers' name: one ad-revenue
// record (platform, currency, revenue, unit id, network).
package i6;

public class b_2 {
    public final String platform;
    public final String currency;
    public final double revenue;
    public String adUnitId;
    public String network;

    public b_2(String platform, String currency, double revenue) {
        this.platform = platform;
        this.currency = currency;
        this.revenue = revenue;
    }

    public b_2 b(String adUnitId) {
        this.adUnitId = adUnitId;
        return this;
    }

    public b_2 c(String network) {
        this.network = network;
        return this;
    }
}
