/*
 * Stand-in for Firebase's HttpsCallableReference (not served by any registry here). "customAuthToken"
 * answers {"token": ...} with a token made from the payload's uid; any other name fails its task.
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        if (!"customAuthToken".equals(name)) {
            return new Task<>(null, new IllegalStateException("NOT_FOUND: no callable named " + name));
        }
        Object uid = ((Map<?, ?>) data).get("uid");
        String claims = "{\"uid\":\"" + uid + "\"}";
        Map<String, Object> answer = new HashMap<>();
        answer.put("token", Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)));
        return new Task<>(new HttpsCallableResult(answer), null);
    }
}
