/*
 * Checks ObriviaAndroidUtility under Robolectric with native graphics, so PNG and JPEG bytes
 * really encode and decode. It covers the app lookup with icons, sharing an image through
 * MediaStore and a chooser with the outcome reported to a MessageCallback, and the language code
 * of the default locale. The lookup reuses the viewer that ObriviaAndroidUtilsTest.addViewer
 * registers.
 */
package com.evbetix.androidutility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.obrivia.androidutils.ObriviaAndroidUtilsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObriviaAndroidUtilityTest {

    private final ObriviaAndroidUtility utility = ObriviaAndroidUtility.getInstance();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Object[] completion = new Object[2];
    /**
     * Keeps the last outcome: whether the share succeeded, and its error message, which is empty
     * on success.
     */
    private final MessageCallback callback = (isSuccess, errorMessage) -> {
        completion[0] = isSuccess;
        completion[1] = errorMessage;
    };

    @Test
    public void hasAppIntentListsTheAppThatCanViewTheUrl() {
        // Only the exact intent VIEW geo:0,0 resolves, so any other URL finds no app.
        ObriviaAndroidUtilsTest.addViewer(activity, "geo:0,0");

        ObriviaAndroidUtility.SafeIntents result = utility.hasAppIntent(activity, "geo:0,0", true);

        assertTrue(result.hasIntent);
        assertEquals("Browser", result.availableIntents[0].appName);
        byte[] icon = result.availableIntents[0].appIcon;
        // The icon bytes must decode as an image, not merely be non-empty.
        assertNotNull(BitmapFactory.decodeByteArray(icon, 0, icon.length));
        ObriviaAndroidUtility.SafeIntents none = utility.hasAppIntent(activity, "nothing:here", false);
        assertFalse(none.hasIntent);
        // When no app matches, the result has a null array rather than an empty one.
        assertNull(none.availableIntents);
    }

    @Test
    public void shareImageWritesAJpegEntryAndOpensAChooser() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The test expects the utility's insert to be the resolver's first one, which gets id 1,
        // and registers a stream for that URI so the bytes the utility writes there can be read
        // back.
        Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(entry, written);

        utility.shareImage(activity, png.toByteArray(), png.size(), "Look", "MyApp", callback);

        assertEquals(true, completion[0]);
        assertEquals("", completion[1]);
        // Although the input is a PNG, the entry is inserted as image/jpeg, and the decoded output
        // keeps the width of 4.
        assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.MIME_TYPE));
        Bitmap jpeg = BitmapFactory.decodeByteArray(written.toByteArray(), 0, written.size());
        assertEquals(4, jpeg.getWidth());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, which carries the inserted entry as its stream and
        // the fifth argument, not the fourth, as its text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(entry, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("MyApp", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareImageOfBytesThatAreNoImageReportsTheException() {
        byte[] junk = "no image".getBytes();

        utility.shareImage(activity, junk, junk.length, "Look", "MyApp", callback);

        assertEquals(false, completion[0]);
        // Input that is no image fails with a message naming the exception, and no chooser is
        // started.
        assertTrue((String) completion[1], ((String) completion[1]).contains("Exception"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deviceLanguageCodeIsTheDefaultLocalesLanguage() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", utility.getDeviceLanguageCode());
        // Restoring the default keeps the French locale from reaching later tests in the same JVM.
        Locale.setDefault(locale);
    }
}
