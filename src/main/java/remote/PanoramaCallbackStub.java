package remote;

import com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate;

/** Called by the remote side once its street view panorama is ready. */
public abstract class PanoramaCallbackStub {
    public abstract void onRemotePanoramaReady(IStreetViewPanoramaDelegate remotePanorama);
}
