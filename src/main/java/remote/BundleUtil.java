package remote;

import android.os.Bundle;
import android.os.Parcelable;

public final class BundleUtil {
    /** Copies every entry of from into to; nothing happens when either is null. */
    public static void transferState(Bundle from, Bundle to) {
        if (from != null && to != null) {
            to.putAll(from);
        }
    }

    public static void putParcelable(Bundle bundle, String key, Parcelable value) {
        bundle.putParcelable(key, value);
    }
}
