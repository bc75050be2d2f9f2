/*
 * Reads the stored Google sign-in account from a private SharedPreferences file. getInstance keeps
 * one process-wide instance, guarded by instanceLock. loadSignInAccount reads the default account
 * id, forms the key with composeKey, reads the JSON stored there and parses it. It returns null if
 * any of these steps finds nothing or the JSON fails to parse. Each preference read holds the
 * per-instance lock.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Utility class for accessing the sign-in credential data store.
 */
public class SignInStore {
    public final SharedPreferences preferences;
    public final Lock lock = new ReentrantLock();

    @Nullable
    public static SignInStore instance;
    public static final Lock instanceLock = new ReentrantLock();

    public SignInStore(Context context) {
        this.preferences = context.getSharedPreferences(
                "com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    @NonNull
    public static SignInStore getInstance(@NonNull Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            // Once the instance exists, later calls ignore their context argument.
            if (instance == null) {
                // The application context is stored, so the singleton keeps no reference to a
                // shorter-lived context passed in.
                instance = new SignInStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    @Nullable
    public GoogleSignInAccount loadSignInAccount() {
        String accountId = readString("defaultGoogleSignInAccount");
        GoogleSignInAccount accountFromJson = null;
        // TextUtils.isEmpty treats both null and the empty string as having no default account.
        if (!TextUtils.isEmpty(accountId)) {
            String key = composeKey("googleSignInAccount", accountId);
            String jsonString = readString(key);
            if (jsonString != null) {
                try {
                    // A JSONException is caught below, so malformed stored JSON yields null rather
                    // than an exception.
                    accountFromJson = GoogleSignInAccount.zab(jsonString);
                } catch (JSONException jsonException) {
                    accountFromJson = null;
                }
            }
        }
        return accountFromJson;
    }

    @Nullable
    public final String readString(@NonNull String key) {
        lock.lock();
        try {
            // The null default makes a missing key return null.
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Helper method for computing an aggregate KEY based on the given key and keyParam.
     */
    public static final String composeKey(String key, String keyParam) {
        // For example, composeKey("googleSignInAccount", "abc") returns "googleSignInAccount:abc".
        return key + ":" + keyParam;
    }
}
