package maps;

import remote.PanoramaCallbackStub;
import remote.PanoramaRemote;

public final class PanoramaCallbackAdapter extends PanoramaCallbackStub {
    public final PanoramaReadyCallback callback;

    public PanoramaCallbackAdapter(PanoramaDelegate owner, PanoramaReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onRemotePanoramaReady(PanoramaRemote remotePanorama) {
        // Each remote panorama is wrapped in a new Panorama before the callback receives it.
        Panorama panorama = new Panorama(remotePanorama);
        this.callback.onPanoramaReady(panorama);
    }
}
