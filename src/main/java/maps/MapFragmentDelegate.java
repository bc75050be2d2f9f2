/*
 * Bridges a host Fragment's lifecycle to a MapFragmentRemote. Each callback that carries a state
 * bundle uses BundleUtil.transferState to copy the caller's bundle into a fresh Bundle, hands the
 * fresh one to the remote, and then transfers it back. Callbacks without state are forwarded
 * directly. Every RemoteException is rethrown as the unchecked RuntimeRemoteException. getMapAsync
 * wraps the caller's callback in a MapReadyCallbackAdapter before passing it to the remote.
 */
package maps;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import remote.BundleUtil;
import remote.MapFragmentRemote;

/**
 * Forwards the fragment's lifecycle events to a remote map fragment delegate.
 */
@VisibleForTesting
public final class MapFragmentDelegate implements LifecycleDelegate {
    public final Fragment fragment;
    public final MapFragmentRemote delegate;

    public MapFragmentDelegate(Fragment fragment, MapFragmentRemote delegate) {
        // Both arguments are null-checked, the remote first, so a null fragment fails only after
        // the delegate check passes.
        this.delegate = Preconditions.checkNotNull(delegate);
        this.fragment = Preconditions.checkNotNull(fragment);
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            // The remote gets this fresh bundle rather than savedInstanceState itself. The second
            // transferState call carries the remote's writes back to the caller's bundle.
            Bundle savedInstanceStateDelegate = new Bundle();
            BundleUtil.transferState(savedInstanceState, savedInstanceStateDelegate);
            this.delegate.onSaveInstanceState(savedInstanceStateDelegate);
            // This copy-back runs only when the remote call returned without throwing.
            BundleUtil.transferState(savedInstanceStateDelegate, savedInstanceState);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            Bundle savedInstanceStateDelegate = new Bundle();
            BundleUtil.transferState(savedInstanceState, savedInstanceStateDelegate);
            // MapOptions from the fragment arguments are added after the saved state is copied.
            // When the arguments are null or lack that key, the remote receives only the
            // transferred state.
            Bundle arguments = this.fragment.getArguments();
            if (arguments != null && arguments.containsKey("MapOptions")) {
                BundleUtil.putParcelable(savedInstanceStateDelegate, "MapOptions", arguments.getParcelable("MapOptions"));
            }

            this.delegate.onCreate(savedInstanceStateDelegate);
            BundleUtil.transferState(savedInstanceStateDelegate, savedInstanceState);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            Bundle savedInstanceStateDelegate = new Bundle();
            BundleUtil.transferState(savedInstanceState, savedInstanceStateDelegate);
            IObjectWrapper mapView;
            // Relax StrictMode while the remote view is created, then restore it
            StrictMode.ThreadPolicy mainThreadPolicy = StrictMode.getThreadPolicy();
            // The relaxed policy is built from the current one, so the finally block can restore
            // that exact policy even if the remote call throws. Without the restore, later work on
            // this thread would keep running with every check permitted.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(mainThreadPolicy).permitAll().build());
            try {
                mapView = this.delegate.onCreateView(ObjectWrapper.wrap(inflater),
                        ObjectWrapper.wrap(container), savedInstanceStateDelegate);
            } finally {
                StrictMode.setThreadPolicy(mainThreadPolicy);
            }
            BundleUtil.transferState(savedInstanceStateDelegate, savedInstanceState);
            // The remote returns the view wrapped. Unwrapping it and casting to View throws
            // ClassCastException if the wrapper holds anything else.
            return (View) ObjectWrapper.unwrap(mapView);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onInflate(Activity activity, Bundle attrs, @Nullable Bundle savedInstanceState) {
        // options is null when attrs lacks the MapOptions key. A null attrs throws
        // NullPointerException here, before the RemoteException handler applies.
        GoogleMapOptions options = attrs.getParcelable("MapOptions");
        try {
            Bundle savedInstanceStateDelegate = new Bundle();
            BundleUtil.transferState(savedInstanceState, savedInstanceStateDelegate);
            this.delegate.onInflate(ObjectWrapper.wrap(activity), options, savedInstanceStateDelegate);
            BundleUtil.transferState(savedInstanceStateDelegate, savedInstanceState);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void getMapAsync(OnMapReadyCallback callback) {
        try {
            // The caller's callback is wrapped together with this delegate in a
            // MapReadyCallbackAdapter before being handed to the remote.
            delegate.getMapAsync(new MapReadyCallbackAdapter(this, callback));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    //Lifecycle methods
    @Override
    public final void onStart() {
        try {
            // This and the stateless lifecycle calls below forward straight to the remote, with
            // the same RemoteException conversion.
            this.delegate.onStart();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onStop() {
        try {
            this.delegate.onStop();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onResume() {
        try {
            this.delegate.onResume();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onPause() {
        try {
            this.delegate.onPause();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            this.delegate.onDestroy();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onLowMemory() {
        try {
            this.delegate.onLowMemory();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onDestroyView() {
        try {
            delegate.onDestroyView();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
