// Stand-in for Google Play services, which no build here can have working: see README.md.
// Attestation is computed on this device: the JWS's signature part is the SHA-256 of
// "header.payload", not a signature by Google's servers.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class SafetyNetClient {

    private final Context context;

    SafetyNetClient(Context context) {
        this.context = context;
    }

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        if (nonce == null || nonce.length < 16) {
            return new Task<>(null, new ApiException(10, "nonce must be at least 16 bytes"));
        }
        if (apiKey == null || apiKey.isEmpty()) {
            return new Task<>(null, new ApiException(10, "missing API key"));
        }
        boolean integrity = Build.TAGS == null || !Build.TAGS.contains("test-keys");
        String header = encode("{\"alg\":\"RS256\"}");
        String payload = encode("{\"nonce\":\"" + Base64.getEncoder().encodeToString(nonce) + "\","
                + "\"timestampMs\":" + System.currentTimeMillis() + ","
                + "\"apkPackageName\":\"" + context.getPackageName() + "\","
                + "\"basicIntegrity\":" + integrity + ","
                + "\"ctsProfileMatch\":" + integrity + "}");
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((header + "." + payload).getBytes(StandardCharsets.UTF_8));
            String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
            return new Task<>(new SafetyNetApi.AttestationResponse(header + "." + payload + "." + signature), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    private static String encode(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
