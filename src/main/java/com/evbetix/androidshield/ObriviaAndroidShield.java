/*
 * Requests a SafetyNet attestation for a nonce supplied by the caller and reports the outcome
 * through an ObriviaAndroidShieldCallback. The singleton reads the API key from string resources
 * and starts the attestation. On success it splits the returned JWS into its three segments and
 * hands the token, the same nonce bytes and the app's package name to
 * ObriviaAttestationVerifier.verify. Each completion of the task ends in one onResult call. That
 * call carries either the verifier's verdict with the segments, or false with an error text in the
 * header slot and empty data and signature.
 */
package com.evbetix.androidshield;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class ObriviaAndroidShield {

    /**
     * Lazily created single instance; the class holds no other state, so every caller shares this
     * object.
     */
    private static ObriviaAndroidShield INSTANCE = null;
    public static final String TAG = ObriviaAndroidShield.class.getSimpleName();

    public static ObriviaAndroidShield getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new ObriviaAndroidShield();
        }
        return INSTANCE;
    }

    private ObriviaAndroidShield() {
    }

    //Code related to Google Safety Net
    public void sendSafetyNetRequest(final Activity activity, final String nonceString, final boolean isProduction, final ObriviaAndroidShieldCallback obriviaCallback) {
        // Debug logging happens only when isProduction is false; the flag never changes the
        // request or the verdict.
        if(!isProduction)
            Log.d(TAG, "sendSafetyNetRequest: ");

        Context context = activity.getApplicationContext();
        // The API key comes from R.string.api_key in the activity's resources.
        String API_KEY = activity.getResources().getString(R.string.api_key);

        // The same byte array goes to attest and to the verifier, which compares its NO_WRAP
        // Base64 form with the payload's nonce field. getBytes uses the platform default charset.
        byte[] nonce = nonceString.getBytes();

        // Passing the activity to both listeners scopes them to it, so they are removed when the
        // activity stops and onResult may then not be called.
        SafetyNet.getClient(context).attest(nonce, API_KEY)
                .addOnSuccessListener(activity, new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse result) {
                        String jwsResult = result.getJwsResult();
                        if(!isProduction)
                            Log.d(TAG, "attestationResponse: success");
                        // The regex "[.]" matches a literal dot, so a compact JWS "h.p.s" gives
                        // three parts. String.split drops trailing empty strings, so "h.p." yields
                        // two parts and is reported as invalid.
                        String[] jwtParts = jwsResult.split("[.]");
                        if (jwtParts.length == 3) {
                            String jwtHeader = jwtParts[0];
                            String jwtPayload = jwtParts[1];
                            String jwtSignature = jwtParts[2];
                            // The verdict is the payload's basicIntegrity flag, and only if the
                            // signature, the attest.android.com certificate, the nonce and the
                            // package name all check out.
                            boolean success = ObriviaAttestationVerifier.verify(jwsResult, nonce, context.getPackageName());
                            if(!isProduction) {
                                Log.d(TAG, "attestationResponse: success = " + success);
                                Log.d(TAG, "attestationResponse: header = " + jwtHeader);
                                Log.d(TAG, "attestationResponse: data = " + jwtPayload);
                                Log.d(TAG, "attestationResponse: signature = " + jwtSignature);
                            }

                            // The segments are passed still Base64url encoded, exactly as they
                            // appear in the token.
                            obriviaCallback.onResult(success, jwtHeader, jwtPayload, jwtSignature);
                        } else {
                            obriviaCallback.onResult(false, "Invalid jws result", "", "");
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // ApiException and other exceptions are reported alike; they differ only
                        // in using the localized message, and either message may be null.
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            if(!isProduction)
                                Log.d(TAG, "ApiException: " + apiException.getLocalizedMessage());
                            obriviaCallback.onResult(false, apiException.getLocalizedMessage(), "", "");
                        } else {
                            if(!isProduction)
                                Log.d(TAG, "Error: " + e.getMessage());
                            obriviaCallback.onResult(false, e.getMessage(), "", "");
                        }
                    }
                });
    }
}
