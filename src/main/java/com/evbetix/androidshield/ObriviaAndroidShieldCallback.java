/*
 * Receives an attestation verdict plus the token's header, payload and signature segments.
 */
package com.evbetix.androidshield;

public interface ObriviaAndroidShieldCallback {
    void onResult(boolean success, String header, String data, String signature);
}
