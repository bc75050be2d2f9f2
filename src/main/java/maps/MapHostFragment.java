/*
 * Lazily creates a MapFragmentDelegate once two inputs exist, the host activity from
 * attachActivity and the listener from createDelegate. Either call triggers initializeMap, which
 * acts only when both are set and no delegate exists yet, so the two calls may arrive in any
 * order. initializeMap initializes maps, asks CreatorLoader for a remote fragment delegate,
 * reports the wrapped delegate to the listener, and then delivers the callbacks held in
 * pendingCallbacks.
 */
package maps;

import android.app.Activity;
import android.os.RemoteException;

import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import remote.CreatorLoader;
import remote.MapFragmentRemote;

import java.util.ArrayList;
import java.util.List;

@VisibleForTesting
public final class MapHostFragment extends DeferredLifecycleHelper<MapFragmentDelegate> {
    /** Receives the delegate once it has been created */
    public OnDelegateCreatedListener<MapFragmentDelegate> delegateCreatedListener;
    /* Activity the fragment is attached to */
    public Activity hostActivity;

    public final Fragment fragment;
    public final List pendingCallbacks = new ArrayList();

    @VisibleForTesting
    public MapHostFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public static void attachActivity(MapHostFragment host, Activity activity) {
        host.hostActivity = activity;
        host.initializeMap();
    }

    @Override
    public final void createDelegate(OnDelegateCreatedListener<MapFragmentDelegate> delegateCreatedListener) {
        this.delegateCreatedListener = delegateCreatedListener;
        this.initializeMap();
    }

    public final void initializeMap() {
        // All three conditions must hold. The getDelegate() == null check stops a second delegate
        // from being created on a repeated call.
        if (this.hostActivity != null && this.delegateCreatedListener != null && this.getDelegate() == null) {
            try {
                MapsInitializer.initialize(hostActivity);
                MapFragmentRemote delegate = CreatorLoader.getCreator(hostActivity, null)
                        .newMapFragmentDelegate(ObjectWrapper.wrap(hostActivity));
                // A null remote ends the attempt quietly. The listener is not called and
                // pendingCallbacks keeps its entries for a later attempt.
                if (delegate == null) {
                    return;
                }
                delegateCreatedListener.onDelegateCreated(new MapFragmentDelegate(fragment, delegate));
                // Deliver the callbacks queued before the delegate existed
                for (Object pendingCallback : this.pendingCallbacks) {
                    // getDelegate now yields the MapFragmentDelegate just passed to the listener.
                    getDelegate().getMapAsync((OnMapReadyCallback) pendingCallback);
                }
                // Clearing happens only after every callback is delivered. If getMapAsync throws,
                // the exception leaves before this line and the list is kept.
                this.pendingCallbacks.clear();
            } catch (RemoteException e) {
                throw new RuntimeRemoteException(e);
            } catch (GooglePlayServicesNotAvailableException ignored) {
                //Google play services not available
            }
        }
    }
}
