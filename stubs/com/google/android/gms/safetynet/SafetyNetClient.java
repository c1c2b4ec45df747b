// Stand-in for Google Play services, which no build here can have working: see README.md.
// Attestation is computed on this device and signed with the stand-in key in attest.p12, whose
// certificate names attest.android.com; only a trust store that holds it (the tests') accepts it.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

public class SafetyNetClient {

    private static final char[] PASSWORD = "changeit".toCharArray();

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
        // Unlike Play services, where Google's servers judge the device and sign the result, this
        // stub builds and signs the JWS on the device itself, and it sets basicIntegrity and
        // ctsProfileMatch only from whether Build.TAGS contains test-keys.
        boolean integrity = Build.TAGS == null || !Build.TAGS.contains("test-keys");
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(SafetyNetClient.class.getResourceAsStream("attest.p12"), PASSWORD);
            String certificate = Base64.getEncoder().encodeToString(keyStore.getCertificate("attest").getEncoded());
            String header = encode("{\"alg\":\"RS256\",\"x5c\":[\"" + certificate + "\"]}");
            String payload = encode("{\"nonce\":\"" + Base64.getEncoder().encodeToString(nonce) + "\","
                    + "\"timestampMs\":" + System.currentTimeMillis() + ","
                    + "\"apkPackageName\":\"" + context.getPackageName() + "\","
                    + "\"basicIntegrity\":" + integrity + ","
                    + "\"ctsProfileMatch\":" + integrity + "}");
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign((PrivateKey) keyStore.getKey("attest", PASSWORD));
            signer.update((header + "." + payload).getBytes(StandardCharsets.UTF_8));
            String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
            return new Task<>(new SafetyNetApi.AttestationResponse(header + "." + payload + "." + signature), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    private static String encode(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
