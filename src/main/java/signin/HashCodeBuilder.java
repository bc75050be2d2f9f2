package signin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds the usual 31-based rolling hash. The result depends on the order of the appends.
 */
public class HashCodeBuilder {
    public int hash = 1;
    public static int prime = 31;

    /**
     * Append a {@link Object} hash code
     */
    @NonNull
    public HashCodeBuilder append(@Nullable Object object) {
        // hash = 31 * hash + h, and int overflow wraps. A null adds 0. Example: 1 then "a" (97)
        // gives 31 + 97 = 128.
        int primeStep = prime * this.hash;
        int objectHash = object == null ? 0 : object.hashCode();
        this.hash = primeStep + objectHash;
        return this;
    }

    /**
     * Retrieves computed hash code
     */
    public int getHash() {
        return this.hash;
    }

    /**
     * Helper method to append a {@link Boolean} hash code
     */
    @NonNull
    public final HashCodeBuilder appendBoolean(boolean value) {
        // true adds 1 and false adds 0 after the multiply.
        this.hash = prime * this.hash + (value ? 1 : 0);
        return this;
    }
}
