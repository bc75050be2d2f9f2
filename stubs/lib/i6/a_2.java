// Stand-in for an ad-revenue tracking SDK that is only known by its callers' name: reports ad
// revenue (a) and tracks named events (b), kept in memory.
package i6;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    public static final List<b_2> revenues = new ArrayList<>();
    public static final List<String> events = new ArrayList<>();

    public static synchronized void a(b_2 revenue) {
        revenues.add(revenue);
    }

    public static synchronized void b(String event) {
        events.add(event);
    }
}
