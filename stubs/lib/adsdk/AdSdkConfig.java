// Stand-in for an ad network SDK that is only known by its callers' name: its configuration.
package adsdk;

public class AdSdkConfig {
    public final String id;
    public final String token;
    public String appId;

    public AdSdkConfig(String id, String token) {
        this.id = id;
        this.token = token;
    }
}
