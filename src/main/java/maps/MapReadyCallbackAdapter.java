/*
 * Turns a remote map delegate, once it is ready, into a GoogleMap built around that delegate and
 * hands it to the wrapped OnMapReadyCallback.
 */
package maps;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

public final class MapReadyCallbackAdapter {
    public final OnMapReadyCallback callback;

    public MapReadyCallbackAdapter(MapFragmentDelegate owner, OnMapReadyCallback callback) {
        this.callback = callback;
    }

    public final void onRemoteMapReady(IGoogleMapDelegate remoteMap) {
        this.callback.onMapReady(new GoogleMap(remoteMap));
    }
}
