/*
 * Receives the SafetyNet outcome with the token's header, payload and signature segments.
 */
package com.obrivia.androidutils;

public interface ObriviaSafetyNetCallback {
    void onResult(boolean success, String header, String data, String signature);
}
