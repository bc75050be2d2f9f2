// Stand-in for the Singular SDK (not served by Maven Central): reports ad revenue (adRevenue) and
// tracks named events (event), kept in memory.
package com.singular.sdk;

import java.util.ArrayList;
import java.util.List;

public class Singular {
    public static final List<SingularAdData> revenues = new ArrayList<>();
    public static final List<String> events = new ArrayList<>();

    public static synchronized void adRevenue(SingularAdData revenue) {
        revenues.add(revenue);
    }

    public static synchronized void event(String event) {
        events.add(event);
    }
}
