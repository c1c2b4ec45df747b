/*
 * Drives ObriviaAndroidShield's attestation and ObriviaAttestationVerifier under Robolectric, with
 * SafetyNet served by the stub classes of this build. The assertions read result right after each
 * attest call, so they rely on the callback having run before sendSafetyNetRequest returns.
 */
package com.evbetix.androidshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ObriviaAndroidShieldTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The slots hold success, header, payload and the whole JWS joined with dots; on failure the
     * header slot carries the error text, as the short-nonce case checks.
     */
    private final Object[] result = new Object[4];

    private void attest(String nonce) {
        ObriviaAndroidShield.getInstance().sendSafetyNetRequest(activity, nonce, true, (success, header, data, signature) -> {
            result[0] = success;
            result[1] = header;
            result[2] = data;
            result[3] = header + "." + data + "." + signature;
        });
    }

    @Test
    public void attestationSucceedsOnAPlainBuildWithTheCallersNonce() {
        attest("nonce-from-the-caller-0001");

        assertEquals(true, result[0]);
        String payload = new String(Base64.getUrlDecoder().decode((String) result[2]), StandardCharsets.UTF_8);
        // Inside the payload the nonce is in standard Base64 of the caller's bytes, while the JWS
        // parts themselves are base64url.
        String nonce = Base64.getEncoder().encodeToString("nonce-from-the-caller-0001".getBytes());
        assertTrue(payload, payload.contains("\"nonce\":\"" + nonce + "\""));
    }

    @Test
    public void attestationFailsOnATestKeysBuildOrAShortNonce() {
        // With test-keys in Build.TAGS the stub reports no integrity, so the same nonce that
        // passed before now fails.
        ShadowBuild.setTags("test-keys");
        attest("nonce-from-the-caller-0001");
        assertEquals(false, result[0]);

        // "short" is 5 bytes, which is below the stub's 16-byte minimum.
        attest("short");
        assertEquals(false, result[0]);
        assertTrue((String) result[1], ((String) result[1]).contains("nonce"));
    }

    /**
     * Builds a three-part base64url string whose third part is 32 filler bytes rather than a
     * signature over the first two, so verify has to reject it whatever the payload claims.
     */
    private static String jws(String payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"RS256\"}".getBytes()) + "."
                + encoder.encodeToString(payload.getBytes()) + "." + encoder.encodeToString(new byte[32]);
    }

    @Test
    public void verifierReadsBasicIntegrityOfASignedJwsAndRejectsWhatIsNotOne() {
        attest("nonce-from-the-caller-0001");
        String signed = (String) result[3];
        assertTrue(ObriviaAttestationVerifier.verify(signed));
        // The same signed JWS fails once the expected nonce or the expected package name differs
        // from the one it holds.
        assertFalse(ObriviaAttestationVerifier.verify(signed, "another-nonce-of-the-caller".getBytes(), activity.getPackageName()));
        assertFalse(ObriviaAttestationVerifier.verify(signed, "nonce-from-the-caller-0001".getBytes(), "com.example.other"));

        assertFalse(ObriviaAttestationVerifier.verify(jws("{\"basicIntegrity\":true,\"ctsProfileMatch\":false}")));
        assertFalse(ObriviaAttestationVerifier.verify("no jws at all"));
        // Four parts and a character outside base64url: neither fits the JWS form.
        assertFalse(ObriviaAttestationVerifier.verify("a.b!c.d"));
        assertFalse(ObriviaAttestationVerifier.verify(jws("not json")));
    }
}
