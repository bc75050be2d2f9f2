package remote;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.MapsInitializer;

/**
 * Loads the creator of remote map objects from Google Play services' map module. No such module
 * is present here, so it answers as a device without Google Play services does.
 */
public final class CreatorLoader {
    public interface Creator {
        MapFragmentRemote newMapFragmentDelegate(IObjectWrapper activity) throws RemoteException;
    }

    public static Creator getCreator(Context context, MapsInitializer.Renderer renderer)
            throws GooglePlayServicesNotAvailableException {
        throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
    }
}
