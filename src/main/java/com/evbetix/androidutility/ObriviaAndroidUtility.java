/*
 * Android helpers reached through one shared instance: listing installed apps that can open a URL,
 * sharing an image through the system chooser and reading the device language. hasAppIntent packs
 * each app's label and a PNG icon from getAppIcon into SafeIntents. shareImage stores the image in
 * MediaStore before launching the chooser and reports the outcome through MessageCallback.
 */
package com.evbetix.androidutility;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ObriviaAndroidUtility {
	
	public static final String TAG = ObriviaAndroidUtility.class.getSimpleName();

	private static ObriviaAndroidUtility INSTANCE;
	
	/**
	 * Created lazily on the first call and reused afterwards; the private constructor leaves this
	 * as the only way to get an instance.
	 */
	public static ObriviaAndroidUtility getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ObriviaAndroidUtility();
		}
		return INSTANCE;
	}

	private ObriviaAndroidUtility() {}

	public SafeIntents hasAppIntent(Activity activity, String intentUrl, boolean quiet) {
		Uri uri = Uri.parse(intentUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
		PackageManager pm = activity.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept the default category, as
		// startActivity with this intent would.
		List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean hasIntent = activities.size() > 0;
		SafeIntents safeIntents = new SafeIntents(hasIntent);
		
		if (hasIntent) {
			if(!quiet) {
				Log.d(TAG, "androidHasIntent: YES for url:"+intentUrl);
			}
		
		} else {
			if(!quiet) {
				Log.d(TAG, "androidHasIntent: NO for url:"+intentUrl);
			}
			// Here availableIntents stays null, so callers should check hasIntent first.
			return safeIntents;
		}
		
		List<IntentAppData> availableIntents = new ArrayList<IntentAppData>();
		for (int i = 0; i < activities.size(); i++) {
			ResolveInfo info = activities.get(i);
			if(!quiet) {
				Log.d(TAG, "ResolveInfo name: " + info.loadLabel(pm));
			}
			byte[] bytesIcon = getAppIcon(info.loadIcon(pm));
			availableIntents.add(new IntentAppData(info.loadLabel(pm).toString(), bytesIcon));
		}

		// An exactly sized array lets toArray fill it in place.
		safeIntents.availableIntents = new IntentAppData[availableIntents.size()];
		safeIntents.availableIntents = availableIntents.toArray(safeIntents.availableIntents);
		return safeIntents;
	}

	public void shareImage(Activity activity, byte[] imageBytes, int offset, String subject, String appName, MessageCallback callback) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		ContentValues content = new ContentValues();
		content.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// An empty image row is inserted first so its URI can be written to and then handed to the
		// receiving app.
		Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
		try {
			// offset serves as the length, so only the first offset bytes are decoded.
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, offset);
			try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			}
		} catch (Exception e) {
			System.err.println(e.toString());
			// Deletes the row inserted above so a failed share leaves no empty image entry.
			if (uri != null) {
				activity.getContentResolver().delete(uri, null, null);
			}
			callback.onCompletion(false, e.toString());
			return;
		}
        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, appName);

		activity.startActivity(Intent.createChooser(intent, subject));

		// Success means the chooser was shown, not that the user shared anything.
		callback.onCompletion(true, "");
	}

	public String getDeviceLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	private static byte[] getAppIcon(Drawable drawable) {
		// we know it's not null
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public class IntentAppData {
		public String appName;
		public byte[] appIcon;
		public IntentAppData(String appName, byte[] appIcon) {
			this.appName = appName;
			this.appIcon = appIcon;
		}
	}

	public class SafeIntents {
		public boolean hasIntent;
		public IntentAppData[] availableIntents;
		public SafeIntents(boolean hasIntent) {
			this.hasIntent = hasIntent;
		}
	}

}
