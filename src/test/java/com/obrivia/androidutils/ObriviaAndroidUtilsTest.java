/*
 * Exercises ObriviaAndroidUtils end to end under Robolectric with native graphics. It covers app
 * lookup with labels and PNG icons, the image pick through PickMediaFragment and the host
 * listener, the SafetyNet request, device facts from Build and Locale, and IP lookup and
 * validation. Each test registers a fresh activity in NativePluginHelper's static state, and the
 * params of each pick result are collected in messages.
 */
package com.obrivia.androidutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObriviaAndroidUtilsTest {

    private final ObriviaAndroidUtils utils = ObriviaAndroidUtils.getInstance();
    private final List<Map<String, String>> messages = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativePluginHelper.setCurrentActivity(activity);
        // The listener accepts only PickImageFinished; a message of any other name fails the
        // assertion inside the callback.
        NativePluginHelper.setMessageListener((message, params) -> {
            assertEquals("PickImageFinished", message);
            messages.add(params);
        });
    }

    /** Lets one app, "Browser", resolve VIEW intents for the URL. */
    public static void addViewer(Activity activity, String url) {
        ResolveInfo info = new ResolveInfo();
        // A nonLocalizedLabel lets loadLabel return "Browser" without any app resources.
        info.nonLocalizedLabel = "Browser";
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "com.example.browser.Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.browser";
        // The intent is matched exactly, so only a VIEW of this very URL resolves to the app.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void hasAppIntentListsEachAppWithLabelAndPngIcon() {
        addViewer(activity, "https://example.com");

        ObriviaAndroidUtils.SafeIntents result = utils.hasAppIntent(activity, "https://example.com");

        assertTrue(result.hasIntent);
        assertEquals(1, result.availableIntents.length);
        assertEquals("Browser", result.availableIntents[0].appName);
        byte[] icon = result.availableIntents[0].appIcon;
        assertNotNull(BitmapFactory.decodeByteArray(icon, 0, icon.length));
        assertFalse(utils.hasAppIntent(activity, "https://nothing.example").hasIntent);
        assertNull(utils.hasAppIntent(activity, "https://nothing.example").availableIntents);
    }

    @Test
    public void chooseImageSendsThePickedImageBackToTheHost() throws Exception {
        Bitmap picked = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // A single opaque colour over the whole image lets one pixel check show that the saved PNG
        // was not altered.
        picked.eraseColor(0xFF3366CC);
        // The picker's answer points at this file with a file URI, which PickMediaFragment opens
        // through the content resolver.
        File source = new File(activity.getCacheDir(), "source.png");
        try (FileOutputStream out = new FileOutputStream(source)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        utils.chooseImage();
        pickAndAnswer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        assertEquals(1, messages.size());
        // Each pick sends one message whose params hold finish-reason and image-path.
        assertEquals("success", messages.get(0).get("finish-reason"));
        Bitmap saved = BitmapFactory.decodeFile(messages.get(0).get("image-path"));
        // Width and height stay 8 and 6, so the scale applied on this path is 1.
        assertEquals(8, saved.getWidth());
        assertEquals(6, saved.getHeight());
        assertEquals(0xFF3366CC, saved.getPixel(3, 3));
    }

    @Test
    public void chooseImageReportsACancelledOrUnreadablePick() throws Exception {
        File junk = new File(activity.getCacheDir(), "junk.png");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("no image".getBytes());
        }

        utils.chooseImage();
        // A cancelled pick with no data and an OK pick of an unreadable file both give an empty
        // path, reported as cancelled and failed in that order.
        pickAndAnswer(Activity.RESULT_CANCELED, null);
        utils.chooseImage();
        pickAndAnswer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(junk)));

        assertEquals("cancelled", messages.get(0).get("finish-reason"));
        assertEquals("", messages.get(0).get("image-path"));
        assertEquals("failed", messages.get(1).get("finish-reason"));
        assertEquals("", messages.get(1).get("image-path"));
    }

    private void pickAndAnswer(int resultCode, Intent data) {
        // Idling the main looper lets the fragment transaction commit, so onCreate runs and starts
        // the picker.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, request.intent.getData());
        // The fragment's PICK_IMAGE_REQUEST is expected to be 1.
        assertEquals(1, request.requestCode);
        shadowActivity.receiveResult(request.intent, resultCode, data);
        // A second idle lets the removal committed in onActivityResult take effect, which the
        // fragment count below confirms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getFragmentManager().getFragments().size());
    }

    @Test
    public void sendSafetyNetRequestGivesTheJwsPartsWithTheRequestNonce() {
        String[] parts = new String[3];
        // parts is read right after this call, so the callback must have run before
        // sendSafetyNetRequest returns.
        utils.sendSafetyNetRequest(activity, (success, header, data, signature) -> {
            assertTrue(header, success);
            parts[0] = header;
            parts[1] = data;
            parts[2] = signature;
        });

        String payload = new String(Base64.getUrlDecoder().decode(parts[1]));
        String nonce = payload.replaceAll(".*\"nonce\":\"([^\"]*)\".*", "$1");
        // 24 random bytes, then the time of the request in milliseconds
        byte[] nonceBytes = Base64.getDecoder().decode(nonce);
        // The bytes after the first 24 are the decimal digits of that time, which parse back as a
        // long.
        String time = new String(Arrays.copyOfRange(nonceBytes, 24, nonceBytes.length));
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(time)) < 60000);
        assertTrue(new String(Base64.getUrlDecoder().decode(parts[0])).contains("RS256"));
        // A 256-byte signature matches RS256 with a 2048-bit RSA key, as the header's alg says.
        assertEquals(256, Base64.getUrlDecoder().decode(parts[2]).length);
    }

    @Test
    public void deviceFactsComeFromBuildAndLocale() {
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G991B");
        ShadowBuild.setProduct("o1s");
        ShadowBuild.setVersionRelease("15");

        assertEquals("SM-G991B", utils.getDeviceModel());
        assertEquals("samsung", utils.getDeviceManufacturer());
        assertEquals("o1s", utils.getDeviceProduct());
        // The expected name is the manufacturer with its first letter raised, then the model:
        // samsung and SM-G991B give "Samsung SM-G991B".
        assertEquals("Samsung SM-G991B", utils.getDeviceName());
        assertEquals("15", utils.getDeviceVersionRelease());
        // The test does not set Build.VERSION.SDK_INT, so 35 is the level this Robolectric run
        // reports.
        assertEquals(35, utils.getDeviceVersionSDK());
        assertEquals(System.getProperty("os.version"), utils.getDeviceOSVersion());
        assertEquals(java.util.Locale.getDefault().toString(), utils.getDeviceLocale());

        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("google pixel 9");
        // When the model already begins with the manufacturer, ignoring case, the expected name is
        // the model alone with its first letter raised: "google pixel 9" becomes "Google pixel 9".
        assertEquals("Google pixel 9", utils.getDeviceName());
    }

    @Test
    public void ipAddressesAreTheFirstNonLoopbackOnes() {
        // The addresses come from the machine that runs the test, so only their form is checked:
        // empty, a non-loopback IPv4, or an IPv6 with no %zone suffix that is not the full-form
        // loopback.
        String v4 = utils.getIPv4Address();
        String v6 = utils.getIPv6Address();

        assertTrue(v4, v4.isEmpty() || ObriviaAndroidUtils.isIPv4Address(v4) && !v4.startsWith("127."));
        assertTrue(v6, v6.isEmpty() || v6.contains(":") && !v6.contains("%") && !v6.equals("0:0:0:0:0:0:0:1"));
        assertTrue(ObriviaAndroidUtils.isIPv4Address("192.168.0.255"));
        // isIPv4Address rejects an octet over 255, a leading zero and fewer than four parts.
        assertFalse(ObriviaAndroidUtils.isIPv4Address("256.1.1.1"));
        assertFalse(ObriviaAndroidUtils.isIPv4Address("01.2.3.4"));
        assertFalse(ObriviaAndroidUtils.isIPv4Address("1.2.3"));
    }
}
