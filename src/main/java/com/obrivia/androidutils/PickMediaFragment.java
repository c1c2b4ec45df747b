/*
 * Runs one image pick per instance: creating it launches the system picker over external images,
 * and the answer becomes a finish reason plus the path of a scaled PNG copy in the app cache. The
 * path is empty when the pick is cancelled or fails, and the fragment removes itself once its own
 * request is answered.
 */
package com.obrivia.androidutils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Headless fragment that starts the image picker and sends the picked image back to the host
 * through ObriviaAndroidUtils.sendPickImageResult.
 */
public class PickMediaFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the picker in onCreate means adding the fragment is all it takes to begin a
        // pick.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ObriviaAndroidUtils.getInstance().PICK_IMAGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for any other request code is left alone, and the fragment then stays attached.
        if (requestCode != ObriviaAndroidUtils.getInstance().PICK_IMAGE_REQUEST) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            // saveImage returns an empty string on any failure, and that empty path is what maps
            // to "failed".
            String imagePath = saveImage(data);
            ObriviaAndroidUtils.getInstance().sendPickImageResult(imagePath, imagePath.isEmpty() ? "failed" : "success");
        } else {
            ObriviaAndroidUtils.getInstance().sendPickImageResult("", "cancelled");
        }
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    // reads the picked image, scales it by "scale-factor" and writes it as a PNG in the cache dir
    private String saveImage(Intent data) {
        try {
            Activity activity = getActivity();
            Bitmap bitmap;
            try (InputStream input = activity.getContentResolver().openInputStream(data.getData())) {
                // Bytes that are no image decode to null, so the getWidth call below throws and
                // the pick ends as failed.
                bitmap = BitmapFactory.decodeStream(input);
            }
            float scale = getArguments().getFloat("scale-factor", 1.0f);
            // Each side is rounded on its own: an 8 by 6 image at 0.25 gives 2 by 2, because 1.5
            // rounds up, and a side that rounds to 0 makes createScaledBitmap throw, which ends as
            // failed.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            File file = new File(activity.getCacheDir(), "picked-image-" + System.currentTimeMillis() + ".png");
            try (FileOutputStream output = new FileOutputStream(file)) {
                scaled.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.d(ObriviaAndroidUtils.TAG, "PickMediaFragment: " + e);
            return "";
        }
    }
}
