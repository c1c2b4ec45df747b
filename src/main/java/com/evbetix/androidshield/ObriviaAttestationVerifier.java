package com.evbetix.androidshield;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.json.webtoken.JsonWebToken;
import com.google.api.client.util.Key;

import java.io.IOException;

public class ObriviaAttestationVerifier {

    /**
     * Takes the JWS as a String-encoded JSON object as inputted by Google Play Services,
     * parses it and checks to see if the device is "basically" compatible
     * with Android CTS, returns the result.
     *
     * @param jwsResult The JWS output by Google Play Intent validation API
     * @return the basicIntegrity flag of the payload, false if the JWS can't be parsed
     */
    public static boolean verify(String jwsResult) {

        AttestationStatement payload = parseAndVerify(jwsResult);
        if (payload == null) {
            return false;
        }
        return payload.basicIntegrity;
    }

    /**
     * JWS payload schema; only the "basicIntegrity" field is read.
     */
    public static class AttestationStatement extends JsonWebToken.Payload {

        @Key
        public boolean basicIntegrity;
    }

    /**
     * Parses the JWS and returns its payload.
     *
     * @param jwsResult The JWS returned by the Safety Net Intent validation server
     * @return A data class that contains the payload portion of the JWS, or null if parsing fails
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

        return (AttestationStatement) jws.getPayload();
    }
}
