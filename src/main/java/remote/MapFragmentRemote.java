package remote;

import android.os.RemoteException;

import com.google.android.gms.maps.internal.IMapFragmentDelegate;

import maps.MapReadyCallbackAdapter;

/**
 * The remote map fragment. The library's own getMapAsync takes an internal callback type, so the
 * map callback here is the adapter.
 */
public interface MapFragmentRemote extends IMapFragmentDelegate {
    void getMapAsync(MapReadyCallbackAdapter callback) throws RemoteException;
}
