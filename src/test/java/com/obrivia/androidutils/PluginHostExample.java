/*
 * Runs as one JUnit test with no assertions and prints numbered lines to standard output, so it
 * fails only if a call throws. All the steps share one activity: the viewer registered first
 * serves both app lookups, and the bitmap made for the pick is reused for sharing. The attestation
 * and share callbacks are read as if they run before their calls return.
 */
package com.obrivia.androidutils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.evbetix.androidshield.ObriviaAndroidShield;
import com.evbetix.androidshield.ObriviaAttestationVerifier;
import com.evbetix.androidutility.ObriviaAndroidUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Plays the host app under Robolectric and makes each public call once: mvn test -Dtest=PluginHostExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper must hold the activity and the listener before chooseImage, because the pick
        // result reaches the host only through that listener, which prints it as a message line.
        NativePluginHelper.setCurrentActivity(activity);
        NativePluginHelper.setMessageListener((message, params) -> System.out.println("message " + message + " " + params));
        String url = "http://example.com";
        // Without this viewer availableIntents is null, and the print in step 1 would throw.
        ObriviaAndroidUtilsTest.addViewer(activity, url);

        ObriviaAndroidUtils utils = ObriviaAndroidUtils.getInstance();
        ObriviaAndroidUtils.SafeIntents intents = utils.hasAppIntent(activity, url);
        System.out.println("1 hasAppIntent: " + intents.hasIntent + " " + intents.availableIntents[0].appName
                + ", icon " + intents.availableIntents[0].appIcon.length + " PNG bytes");

        // A new ARGB_8888 bitmap starts fully transparent, which is enough to give the picker a
        // valid PNG to return.
        Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        File picked = new File(activity.getCacheDir(), "library-image.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("2 chooseImage:");
        utils.chooseImage();
        // This is the same idle, answer, idle sequence as ObriviaAndroidUtilsTest.pickAndAnswer,
        // without its checks. The first idle lets the fragment start the picker, and the second
        // lets the result and the removal run while the listener prints the finish reason and
        // path.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity host = shadowOf(activity);
        ShadowActivity.IntentForResult pick = host.getNextStartedActivityForResult();
        host.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();

        utils.sendSafetyNetRequest(activity, (success, header, data, signature) ->
                System.out.println("3 sendSafetyNetRequest: " + success + " " + header + "." + data + "." + signature));
        System.out.println("4 device: " + utils.getDeviceName() + ", model " + utils.getDeviceModel()
                + ", manufacturer " + utils.getDeviceManufacturer() + ", product " + utils.getDeviceProduct()
                + ", user " + utils.getDeviceUser() + ", os " + utils.getDeviceOSVersion()
                + ", release " + utils.getDeviceVersionRelease() + ", incremental " + utils.getDeviceVersionIncremental()
                + ", sdk " + utils.getDeviceVersionSDK() + ", language " + utils.getDeviceDisplayLanguage()
                + ", locale " + utils.getDeviceLocale() + ", display " + utils.getDeviceDisplay());
        System.out.println("5 IPv4 " + utils.getIPv4Address() + ", IPv6 " + utils.getIPv6Address()
                + ", isIPv4Address(10.0.0.1) " + ObriviaAndroidUtils.isIPv4Address("10.0.0.1"));

        String[] jws = new String[1];
        // The 21-character host nonce clears the stub's 16-byte minimum.
        ObriviaAndroidShield.getInstance().sendSafetyNetRequest(activity, "host-nonce-0123456789", false,
                (success, header, data, signature) -> {
                    System.out.println("6 shield sendSafetyNetRequest: " + success + " " + data);
                    // The parts are joined back into the compact dotted JWS form that the verifier
                    // takes.
                    jws[0] = header + "." + data + "." + signature;
                });
        System.out.println("7 verify: " + ObriviaAttestationVerifier.verify(jws[0]) + ", of junk: " + ObriviaAttestationVerifier.verify("junk"));

        ObriviaAndroidUtility utility = ObriviaAndroidUtility.getInstance();
        // This reuses the viewer from the start on the same activity, so availableIntents[0]
        // exists here too.
        ObriviaAndroidUtility.SafeIntents quiet = utility.hasAppIntent(activity, url, true);
        System.out.println("8 utility hasAppIntent: " + quiet.hasIntent + " " + quiet.availableIntents[0].appName);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        utility.shareImage(activity, png.toByteArray(), png.size(), "Look", "Host", (isSuccess, errorMessage) ->
                System.out.println("9 shareImage: " + isSuccess + " '" + errorMessage + "', opened "
                        + host.getNextStartedActivity().getAction()));
        // Reads the default locale, which this test never changes.
        System.out.println("10 getDeviceLanguageCode: " + utility.getDeviceLanguageCode());
    }
}
