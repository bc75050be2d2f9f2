// Stand-in for Firebase Cloud Functions (firebase-functions): FirebaseFunctions. Callables go to
// https://<region>-<projectId>.cloudfunctions.net/<name>, or to http://host:port/<name> after
// useEmulator.
package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;
import java.util.HashMap;
import java.util.Map;
import okhttp3.OkHttpClient;

public class FirebaseFunctions {
    private static final Map<String, FirebaseFunctions> INSTANCES = new HashMap<>();
    final OkHttpClient client = new OkHttpClient();
    private final String region;
    private String emulatorOrigin;

    private FirebaseFunctions(String region) {
        this.region = region;
    }

    public static synchronized FirebaseFunctions getInstance(String region) {
        FirebaseFunctions functions = INSTANCES.get(region);
        if (functions == null) {
            functions = new FirebaseFunctions(region);
            INSTANCES.put(region, functions);
        }
        return functions;
    }

    public static FirebaseFunctions getInstance() {
        return getInstance("us-central1");
    }

    public void useEmulator(String host, int port) {
        emulatorOrigin = "http://" + host + ":" + port;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    String urlOf(String name) {
        // The emulator URL here leaves out the project id and region, which the real SDK puts
        // between origin and name.
        if (emulatorOrigin != null) return emulatorOrigin + "/" + name;
        String projectId = FirebaseApp.getInstance().getOptions().getProjectId();
        return "https://" + region + "-" + projectId + ".cloudfunctions.net/" + name;
    }
}
