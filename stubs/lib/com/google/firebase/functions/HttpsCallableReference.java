// Stand-in for Firebase Cloud Functions: HttpsCallableReference. call() speaks the callable
// protocol: POST {"data": ...}, answer {"result": ...} or {"error": {"status", "message"}}; the
// Task completes on the main thread.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpsCallableReference {
    private static final MediaType JSON = MediaType.get("application/json");
    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        Handler main = new Handler(Looper.getMainLooper());
        try {
            String body = new JSONObject().put("data", data == null ? JSONObject.NULL : JSONObject.wrap(data)).toString();
            // No auth or App Check token headers are added, unlike the real SDK.
            Request request = new Request.Builder().url(functions.urlOf(name)).post(RequestBody.create(body, JSON)).build();
            functions.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> source.setException(e));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        JSONObject answer = new JSONObject(r.body().string());
                        JSONObject error = answer.optJSONObject("error");
                        if (error != null) {
                            // Errors arrive as a plain IOException of status and message, where
                            // the real SDK raises FirebaseFunctionsException with a code.
                            throw new IOException(error.optString("status") + ": " + error.optString("message"));
                        }
                        if (!answer.has("result")) throw new IOException("Response is missing data field.");
                        HttpsCallableResult result = new HttpsCallableResult(decode(answer.get("result")));
                        main.post(() -> source.setResult(result));
                    } catch (IOException | JSONException e) {
                        main.post(() -> source.setException(e));
                    }
                }
            });
        } catch (JSONException e) {
            main.post(() -> source.setException(e));
        }
        return source.getTask();
    }

    private static Object decode(Object value) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(decode(array.get(i)));
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        return value;
    }
}
