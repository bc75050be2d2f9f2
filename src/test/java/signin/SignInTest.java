/*
 * Robolectric tests for the order-sensitive hash builder, the stored sign-in account lookup and
 * the creator that parses sign-in option extensions from safe parcels written in any field order.
 */
package signin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.internal.GoogleSignInOptionsExtensionParcelable;
import com.google.android.gms.auth.api.signin.internal.OptionsExtensionCreator;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignInTest {
    @Test
    public void hashDependsOnOrder() {
        // The expected 994 matches a hash that starts at 1 and multiplies by 31 before adding each
        // value: 31 * 32 + 2; reversed it gives 31 * 33 + 1 = 1024.
        assertEquals(31 * (31 + 1) + 2, new HashCodeBuilder().append(1).append(2).getHash());
        assertNotEquals(new HashCodeBuilder().append(1).append(2).getHash(),
                new HashCodeBuilder().append(2).append(1).getHash());
    }

    @Test
    public void storeReturnsSavedAccountElseNull() {
        Context context = RuntimeEnvironment.getApplication();
        SignInStore store = new SignInStore(context);
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
        assertNull(store.loadSignInAccount());
        // The default key holds the account id and the per-account key holds its JSON; commit
        // writes synchronously so the next load sees it.
        prefs.edit().putString("defaultGoogleSignInAccount", "7").putString("googleSignInAccount:7",
                "{\"id\":\"7\",\"email\":\"a@b.c\",\"expirationTime\":\"1\",\"grantedScopes\":[],\"obfuscatedIdentifier\":\"o\"}").commit();
        assertEquals("a@b.c", store.loadSignInAccount().getEmail());
        // Unparseable JSON is expected to yield null rather than an exception.
        prefs.edit().putString("googleSignInAccount:7", "{broken").commit();
        assertNull(store.loadSignInAccount());
    }

    @Test
    public void creatorReadsFieldsInAnyOrderAndSkipsUnknownOnes() {
        GoogleSignInOptionsExtensionParcelable extension = (GoogleSignInOptionsExtensionParcelable)
                new OptionsExtensionCreator().createFromParcel(parcel(3, 9, 2, 1));
        assertEquals(20, extension.getType());
        Parcel out = Parcel.obtain();
        extension.writeToParcel(out, 0);
        assertArrayEquals(parcel(1, 2, 3).marshall(), out.marshall());
    }

    private static Parcel parcel(int... ids) {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        for (int id : ids) {
            // Field 3 is a bundle and every other id an int of id * 10, so each value is distinct
            // and traceable.
            if (id == 3) {
                Bundle bundle = new Bundle();
                bundle.putString("k", "v");
                SafeParcelWriter.writeBundle(parcel, id, bundle, false);
            } else {
                SafeParcelWriter.writeInt(parcel, id, id * 10);
            }
        }
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        return parcel;
    }
}
