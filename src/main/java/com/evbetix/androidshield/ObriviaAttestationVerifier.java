package com.evbetix.androidshield;

import android.util.Base64;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ObriviaAttestationVerifier {

    /**
     * Takes the JWS as a String-encoded JSON object as inputted by Google Play Services,
     * parses it, checks that attest.android.com signed it, and checks to see if the device
     * is "basically" compatible with Android CTS, returns the result.
     *
     * @param jwsResult The JWS output by the SafetyNet Attestation API
     * @return the basicIntegrity flag of the payload, false if the JWS can't be parsed or verified
     */
    public static boolean verify(String jwsResult) {

        AttestationStatement payload = parseAndVerify(jwsResult);
        if (payload == null) {
            return false;
        }
        return payload.basicIntegrity;
    }

    /**
     * As {@link #verify(String)}, and false unless the payload holds the request's nonce and package.
     */
    public static boolean verify(String jwsResult, byte[] nonce, String packageName) {

        AttestationStatement payload = parseAndVerify(jwsResult);
        if (payload == null || !Base64.encodeToString(nonce, Base64.NO_WRAP).equals(payload.nonce)
                || !packageName.equals(payload.apkPackageName)) {
            return false;
        }
        return payload.basicIntegrity;
    }

    /**
     * JWS payload schema; only the "nonce", "apkPackageName" and "basicIntegrity" fields are read.
     */
    public static class AttestationStatement extends JsonWebToken.Payload {

        @Key
        public String nonce;

        @Key
        public String apkPackageName;

        @Key
        public boolean basicIntegrity;
    }

    /**
     * Parses the JWS, verifies its signature, certificate chain and host, and returns its payload.
     *
     * @param jwsResult The JWS returned by the SafetyNet attestation server
     * @return A data class that contains the payload portion of the JWS, or null if parsing or verifying fails
     */
    private static AttestationStatement parseAndVerify(String jwsResult) {

        JsonWebSignature jws;
        try {
            jws = JsonWebSignature.parser(JacksonFactory.getDefaultInstance())
                    .setPayloadClass(AttestationStatement.class).parse(jwsResult);
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("Failure: " + jwsResult + " is not valid JWS format.");
            return null;
        }

        try {
            X509Certificate cert = jws.getHeader().get("x5c") == null ? null : jws.verifySignature();
            if (cert == null || !verifyHostname("attest.android.com", cert)) {
                System.err.println("Failure: " + jwsResult + " is not signed by attest.android.com.");
                return null;
            }
        } catch (GeneralSecurityException e) {
            System.err.println("Failure: " + jwsResult + " has no valid signature.");
            return null;
        }

        return (AttestationStatement) jws.getPayload();
    }

    private static boolean verifyHostname(String hostname, X509Certificate leafCert) throws CertificateParsingException {
        Collection<List<?>> names = leafCert.getSubjectAlternativeNames();
        return names != null && names.contains(Arrays.asList(2, hostname));
    }
}
