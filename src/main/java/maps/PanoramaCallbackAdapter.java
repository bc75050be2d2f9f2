/*
 * Adapts a remote panorama-ready notification to the public OnStreetViewPanoramaReadyCallback.
 * When onRemotePanoramaReady fires, it wraps the remote delegate in a StreetViewPanorama and
 * passes that to the stored callback.
 */
package maps;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;

import remote.PanoramaCallbackStub;

public final class PanoramaCallbackAdapter extends PanoramaCallbackStub {
    public final OnStreetViewPanoramaReadyCallback callback;

    public PanoramaCallbackAdapter(PanoramaDelegate owner, OnStreetViewPanoramaReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onRemotePanoramaReady(IStreetViewPanoramaDelegate remotePanorama) {
        // A new StreetViewPanorama wrapper is created on every notification.
        StreetViewPanorama panorama = new StreetViewPanorama(remotePanorama);
        this.callback.onStreetViewPanoramaReady(panorama);
    }
}
