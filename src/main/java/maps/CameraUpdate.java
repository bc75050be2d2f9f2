package maps;

import androidx.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Holds a non-null wrapped remote object.
 */
public final class ViewWrapper {
    public final IObjectWrapper wrapped;

    public ViewWrapper(IObjectWrapper wrapped) {
        // Rejects null at construction, which matches the @NonNull getter.
        this.wrapped = Preconditions.checkNotNull(wrapped);
    }

    @NonNull
    public final IObjectWrapper getWrapped() {
        return this.wrapped;
    }
}
