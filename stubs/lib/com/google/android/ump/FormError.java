// Stand-in for the User Messaging Platform SDK: FormError (never raised here).
package com.google.android.ump;

public final class FormError {
}
