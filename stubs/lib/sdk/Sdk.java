// Stand-in for an SDK that is only known by its callers' name: keeps the application it was
// initialised with.
package sdk;

import android.app.Application;

public class Sdk {
    public static Application application;

    public static void initialize(Application application) {
        Sdk.application = application;
    }
}
