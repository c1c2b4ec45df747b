// Stand-in for Google Play services, which no build here can have working: see README.md.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class AttestationResponse {

        private final String jwsResult;

        public AttestationResponse(String jwsResult) {
            this.jwsResult = jwsResult;
        }

        public String getJwsResult() {
            return jwsResult;
        }
    }
}
