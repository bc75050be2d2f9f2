package maps;

import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.RuntimeRemoteException;


/**
 * Creates camera updates through a remote factory that must be set first.
 */
public final class CameraUpdates {
    /**
     * This is shared static state. setDelegate must run before any update is created, and a later
     * call replaces the factory.
     */
    public static ICameraUpdateFactoryDelegate delegate;

    public static void setDelegate(@NonNull ICameraUpdateFactoryDelegate delegate) {
        CameraUpdates.delegate = Preconditions.checkNotNull(delegate);
    }

    public static ICameraUpdateFactoryDelegate getDelegate() {
        // Fails with this message if setDelegate has not been called yet.
        return Preconditions.checkNotNull(CameraUpdates.delegate, "CameraUpdateFactory is not initialized");
    }

    /**
     * Returns an update that moves the camera to the given position.
     *
     * @param cameraPosition The position to move the camera to
     * @return the wrapped camera update
     */
    @NonNull
    public static CameraUpdate newCameraPosition(@NonNull CameraPosition cameraPosition) {
        // The argument is checked before any remote call is made.
        Preconditions.checkNotNull(cameraPosition, "cameraPosition must not be null");
        try {
            return new CameraUpdate(getDelegate().newCameraPosition(cameraPosition));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

}
