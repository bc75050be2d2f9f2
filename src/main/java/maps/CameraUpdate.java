/*
 * Wraps a remote camera-update object. The constructor rejects null through
 * Preconditions.checkNotNull, which is what lets getWrapped be marked NonNull for the lifetime of
 * the final field.
 */
package maps;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * A camera update: holds the non-null wrapped remote object.
 */
public final class CameraUpdate {
    public final IObjectWrapper wrapped;

    public CameraUpdate(IObjectWrapper wrapped) {
        this.wrapped = Preconditions.checkNotNull(wrapped);
    }

    @NonNull
    public final IObjectWrapper getWrapped() {
        return this.wrapped;
    }
}
