// Stand-in for the User Messaging Platform SDK: ConsentRequestParameters and its Builder.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
