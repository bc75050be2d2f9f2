/*
 * Robolectric tests for the map fragment delegate, the host fragment and the camera update
 * factory, each run against a fake remote built as a dynamic proxy. Every fake answers all calls
 * from one lambda regardless of method, so each test drives a single entry point and checks what
 * the lambda captured or returned.
 */
package maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import remote.MapFragmentRemote;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapsTest {
    /**
     * Builds an instance of the given interface whose every call goes to the handler; Proxy
     * accepts only interfaces, so type must be one.
     */
    private static <T> T fake(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    public void delegateGivesRemoteFreshBundleWithMapOptionsAndCopiesStateBack() {
        GoogleMapOptions options = new GoogleMapOptions();
        Bundle args = new Bundle();
        args.putParcelable("MapOptions", options);
        Fragment fragment = new Fragment();
        fragment.setArguments(args);
        // A one-element array lets the lambda record the bundle, since captured locals must be
        // effectively final.
        Bundle[] given = new Bundle[1];
        // Any call's first argument is taken as the bundle and marked, so the copy back into saved
        // can be checked.
        MapFragmentRemote remote = fake(MapFragmentRemote.class, (proxy, method, a) -> {
            given[0] = (Bundle) a[0];
            given[0].putString("remote", "state");
            return null;
        });
        Bundle saved = new Bundle();
        saved.putString("own", "x");
        new MapFragmentDelegate(fragment, remote).onCreate(saved);
        assertNotSame(saved, given[0]);
        assertEquals("x", given[0].getString("own"));
        assertSame(options, given[0].getParcelable("MapOptions"));
        assertEquals("state", saved.getString("remote"));
    }

    @Test(expected = RuntimeRemoteException.class)
    public void remoteExceptionBecomesRuntimeRemoteException() {
        new MapFragmentDelegate(new Fragment(), fake(MapFragmentRemote.class, (proxy, method, a) -> {
            throw new RemoteException();
        })).onResume();
    }

    @Test
    public void hostWaitsForBothAndKeepsQueuedCallbacksWithoutPlayServices() {
        MapHostFragment host = new MapHostFragment(new Fragment());
        OnMapReadyCallback callback = map -> { };
        host.pendingCallbacks.add(callback);
        List<MapFragmentDelegate> created = new ArrayList<>();
        // Even with an activity attached, the test expects no delegate in this environment and the
        // queued callback left in place rather than dropped.
        MapHostFragment.attachActivity(host, Robolectric.buildActivity(Activity.class).get());
        host.createDelegate(created::add);
        assertTrue(created.isEmpty());
        assertEquals(Collections.singletonList(callback), host.pendingCallbacks);
    }

    @Test
    public void cameraUpdatesFailBeforeSetDelegateAndWrapTheRemoteUpdateAfter() {
        CameraPosition position = CameraPosition.fromLatLngZoom(new LatLng(1, 2), 3);
        // Resetting the static field keeps the result independent of test order; before
        // setDelegate the factory is expected to throw NullPointerException.
        CameraUpdates.delegate = null;
        assertThrows(NullPointerException.class, () -> CameraUpdates.newCameraPosition(position));
        IObjectWrapper update = ObjectWrapper.wrap("update");
        CameraUpdates.setDelegate(fake(ICameraUpdateFactoryDelegate.class,
                (proxy, method, a) -> a[0] == position ? update : null));
        assertSame(update, CameraUpdates.newCameraPosition(position).getWrapped());
    }
}
