/*
 * Rebuilds a GoogleSignInOptionsExtensionParcelable from a safe-parcel. createFromParcel reads the
 * object header to find where the object ends, then reads tagged fields until that point, storing
 * id 1 as version, id 2 as type and id 3 as the bundle. It passes those three values to the
 * constructor, and newArray supplies typed arrays for Parcelable use.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class OptionsExtensionCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields missing from the parcel keep these defaults, zero for both ints and null for the
        // bundle.
        int type = 0;
        Bundle extensionBundle = null;
        int version = 0;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Tagged fields are read until the position reaches end, so ids may arrive in any
        // order.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    type = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    extensionBundle = SafeParcelReader.createBundle(parcel, header);
                    break;
                default:
                    // Any field id other than 1, 2 or 3 is skipped, so a parcel carrying extra
                    // fields can still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks the read position against end once the loop has consumed every field.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new GoogleSignInOptionsExtensionParcelable(version, type, extensionBundle);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GoogleSignInOptionsExtensionParcelable[size];
    }
}
