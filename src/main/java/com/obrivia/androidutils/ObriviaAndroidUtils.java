/*
 * Gathers Android helpers behind a lazily created singleton. It checks which installed apps can
 * open a URL, starts an image pick through a fragment and reports its result through
 * NativePluginHelper, and requests a SafetyNet attestation with a nonce it builds itself. It also
 * reads device, locale and network details. Device getters wrap each read in a try block and
 * return an empty string, or 0 for the SDK level, when it throws. IP lookups scan the network
 * interfaces and sort addresses by an anchored IPv4 pattern.
 */
package com.obrivia.androidutils;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ObriviaAndroidUtils {

    private static ObriviaAndroidUtils INSTANCE = null;
    public static final String TAG = ObriviaAndroidUtils.class.getSimpleName();
    private static final String IPV4_BASIC_PATTERN_STRING = "(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])";
    /**
     * The anchors force the whole string to match rather than a substring.
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^" + IPV4_BASIC_PATTERN_STRING + "$");
    int PICK_IMAGE_REQUEST = 1;

    public static ObriviaAndroidUtils getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new ObriviaAndroidUtils();
        }
        return INSTANCE;
    }

    private ObriviaAndroidUtils() {
    }

    /**
     * Resolves the activities that handle ACTION_VIEW for the URL with MATCH_DEFAULT_ONLY, so only
     * those accepting implicit intents count. hasIntent is true for one or more matches, and
     * availableIntents stays null when there are none.
     */
    public SafeIntents hasAppIntent(Activity activityContext, String url) {
        Uri uriUrl = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);

        PackageManager packageManager = activityContext.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        boolean isIntentSafe = list.size() > 0;
        SafeIntents result = new SafeIntents(isIntentSafe);

        if (isIntentSafe) {
            System.err.println("androidHasIntent YES for url: " + url);

            // We have an App - retrieve its name/icon
            ArrayList<IntentAppData> availableIntents = new ArrayList<IntentAppData>();

            for (int i = 0; i < list.size(); i++) {
                ResolveInfo resolveInfo = list.get(i);
                Log.d("androidHasIntent", "ResolveInfo name: " + resolveInfo.loadLabel(packageManager));

                // Each resolved activity's icon is rendered to PNG bytes alongside its label.
                byte[] iconBitmap = getAppIcon(resolveInfo.loadIcon(packageManager));

                IntentAppData appData = new IntentAppData(resolveInfo.loadLabel(packageManager).toString(), iconBitmap);
                availableIntents.add(appData);
            }

            // The presized array lets toArray fill it in place, keeping the query's order.
            result.availableIntents = new IntentAppData[availableIntents.size()];
            result.availableIntents = availableIntents.toArray(result.availableIntents);
        }
        else
        {
            System.err.println("androidHasIntent NO Intent for url: " + url);
        }

        return result;
    }

    /**
     * Builds the fragment's arguments: a scale factor of 1.0 and the type "image-from-library".
     */
    public void chooseImage() {
        Bundle pickMediaInfo = new Bundle();
        pickMediaInfo.putFloat("scale-factor", 1.0f);

        pickMediaInfo.putString("type", "image-from-library");

        startPickMediaFragmentWithInfo(pickMediaInfo);
    }

    // this is mainly to wrap this code
    void startPickMediaFragmentWithInfo(Bundle pickMediaInfo) {
        // The current context from NativePluginHelper must be an Activity, or this cast throws
        // ClassCastException.
        Activity curCtx = (Activity) getContext();

        PickMediaFragment newFragment = new PickMediaFragment();
        newFragment.setArguments(pickMediaInfo);

        FragmentManager fragmentMgr = curCtx.getFragmentManager();
        FragmentTransaction transaction = fragmentMgr.beginTransaction();

        // Container id 0 adds the fragment without placing it in any view, and commit schedules
        // the transaction rather than running it at once.
        transaction.add(0, newFragment);
        transaction.commit();
    }

    /**
     * Sends "PickImageFinished" with the keys "image-path" and "finish-reason". HashMap accepts
     * null, so null arguments are put as they are.
     */
    public void sendPickImageResult( String imagePath, String finishReason) {
        Map<String, String> params = new HashMap<>();

        params.put("image-path", imagePath);
        params.put("finish-reason", finishReason);

        NativePluginHelper.sendMessage("PickImageFinished", params);
    }

    Context getContext() {
        return NativePluginHelper.getCurrentContext();
    }

    //Code related to Google Safety Net
    public void sendSafetyNetRequest(final Activity activity, final ObriviaSafetyNetCallback obriviaCallback) {
        Log.d(TAG, "sendSafetyNetRequest: ");
        // The nonce is generated here, so the caller never sees it.
        byte[] nonce=getRequestNonce();
        Context context = activity.getApplicationContext();
        String API_KEY = activity.getResources().getString(R.string.api_key);
        // As with any activity-scoped listener, both callbacks are removed when the activity
        // stops.
        SafetyNet.getClient(context).attest(nonce, API_KEY)
                .addOnSuccessListener(activity, new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse result) {
                        String jwsResult = result.getJwsResult();
                        Log.d(TAG, "attestationResponse: success");
                        String[] jwtParts = jwsResult.split("[.]");
                        // Success is reported as true once the token has three dot-separated
                        // parts. On error paths the message takes the header slot, and the data
                        // and signature are empty.
                        if (jwtParts.length == 3) {
                            String jwtHeader = jwtParts[0];
                            String jwtPayload = jwtParts[1];
                            String jwtSignature = jwtParts[2];
                            Log.d(TAG, "attestationResponse: header = " + jwtHeader);
                            Log.d(TAG, "attestationResponse: data = " + jwtPayload);
                            Log.d(TAG, "attestationResponse: signature = " + jwtSignature);


                            obriviaCallback.onResult(true, jwtHeader, jwtPayload, jwtSignature);
                        } else {
                            obriviaCallback.onResult(false, "Invalid jws result", "", "");
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof ApiException) {
                            ApiException apiException = (ApiException) e;
                            Log.d(TAG, "ApiException: " + apiException.getLocalizedMessage());
                            obriviaCallback.onResult(false, apiException.getLocalizedMessage(), "", "");
                        } else {
                            Log.d(TAG, "Error: " + e.getMessage());
                            obriviaCallback.onResult(false, e.getMessage(), "", "");
                        }
                    }
                });
    }
    public String getDeviceModel() {
        String result = "";
        try {
            result = android.os.Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceManufacturer() {
        String result = "";
        try {
            result = android.os.Build.MANUFACTURER;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceProduct() {
        String result = "";
        try {
            result = android.os.Build.PRODUCT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Avoids repeating the maker: manufacturer "maker" with model "maker One" gives "Maker One",
     * while model "X1" gives "Maker X1". The comparison ignores case.
     */
    public String getDeviceName() {
        String result = "";
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                result = capitalize(model);
            } else {
                result = capitalize(manufacturer) + " " + model;
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceUser() {
        String result = "";
        try {
            result = Build.USER;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceOSVersion() {
        String result = "";
        try {
            // Reads the JVM property os.version, not Build.VERSION. A null property makes toString
            // throw, which is caught, and "" is returned.
            final String OS_VERSION = System.getProperty("os.version");
            result = OS_VERSION.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceVersionRelease() {
        String result = "";
        try {
            result = android.os.Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceVersionIncremental() {
        String result = "";
        try {
            result = android.os.Build.VERSION.INCREMENTAL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 if reading SDK_INT throws.
     */
    public int getDeviceVersionSDK() {
        int result = 0;
        try {
            result = android.os.Build.VERSION.SDK_INT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceDisplayLanguage() {
        String result = "";
        try {
            result = java.util.Locale.getDefault().getDisplayLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceLocale() {
        String result = "";
        try {
            result = java.util.Locale.getDefault().toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getDeviceDisplay() {
        String result = "";
        try {
            result = android.os.Build.DISPLAY;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first non-loopback IPv4 address, or "" if none is found.
     */
    public String getIPv4Address() {
        String result = "";
        try {
            boolean useIPv4 = true;
            result = getIPAddress(useIPv4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first non-loopback non-IPv4 address without its zone suffix, or "" if none is
     * found.
     */
    public String getIPv6Address() {
        String result = "";
        try {
            boolean useIPv4 = false;
            result = getIPAddress(useIPv4);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds 24 bytes from SecureRandom followed by the decimal digits of
     * System.currentTimeMillis, so a 13-digit millisecond count gives a 37-byte nonce.
     * write(byte[]) declares IOException, so the catch is required and returns null on that path.
     */
    private byte[] getRequestNonce() {
        String data = System.currentTimeMillis() + "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        try {
            bytes.write(nonce);
            bytes.write(data.getBytes());
        } catch (IOException e) {
            return null;
        }

        return bytes.toByteArray();
    }

    /**
     * Holds the label and PNG icon bytes of one activity that can open the URL.
     */
    public class IntentAppData {
        public String appName;
        public byte[] appIcon;

        public IntentAppData(String name, byte[] icon) {
            appName = name;
            appIcon = icon;
        }
    }

    /**
     * Result of hasAppIntent; availableIntents is set only when hasIntent is true.
     */
    public class SafeIntents {
        public boolean hasIntent;
        public IntentAppData[] availableIntents;

        public SafeIntents(boolean intentable) {
            hasIntent = intentable;
        }
    }

    /**
     * Draws the drawable into an ARGB_8888 bitmap of its intrinsic size. The bounds cover the
     * whole canvas so the drawing fills it, and the result is encoded as lossless PNG bytes.
     */
    private static byte[] getAppIcon(Drawable drawableIcon) {
        Bitmap icon = Bitmap.createBitmap(drawableIcon.getIntrinsicWidth(), 
                                          drawableIcon.getIntrinsicHeight(), 
                                          Bitmap.Config.ARGB_8888);                  

        // Create Canvas with Bitmap and draw into it
        Canvas canvas = new Canvas(icon);
        drawableIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawableIcon.draw(canvas);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100 /* Ignored for PNGs */, bos);
        return bos.toByteArray();
    }

    /**
     * Upper-cases only the first character: "abc" becomes "Abc", "ABC" is returned unchanged, and
     * null or empty input gives "".
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static boolean isIPv4Address(final String address) {
        return IPV4_PATTERN.matcher(address).matches();
    }

    /**
     * Get IP address from first non-localhost interface
     *
     * @param useIPv4 true=return ipv4, false=return ipv6
     * @return address or empty string
     */
    private static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            // Interfaces and their addresses are scanned in enumeration order, and the first
            // non-loopback address of the requested family wins. Upper-casing leaves IPv4
            // unchanged, and any string that fails the IPv4 pattern counts as IPv6.
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example, "FE80::1%WLAN0" becomes "FE80::1".
                                return delim < 0 ? sAddr : sAddr.substring(0, delim);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Reached when no address matches, or after an exception is swallowed, such as
        // Collections.list failing on a null interface enumeration.
        return "";
    }
}
