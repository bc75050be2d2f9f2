package maps;

import androidx.annotation.NonNull;

import checks.Checks;
import dynamic.WrappedObject;

/**
 * Holds a non-null wrapped remote object.
 */
public final class ViewWrapper {
    public final WrappedObject wrapped;

    public ViewWrapper(WrappedObject wrapped) {
        // Rejects null at construction, which matches the @NonNull getter.
        this.wrapped = Checks.checkNotNull(wrapped);
    }

    @NonNull
    public final WrappedObject getWrapped() {
        return this.wrapped;
    }
}
