package com.obrivia.androidutils;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * The library's join to the app that hosts it: the host hands in its current Activity and a
 * listener that receives the messages the library sends back.
 */
public class NativePluginHelper {

    public interface MessageListener {
        void onMessage(String message, Map<String, String> params);
    }

    private static Activity currentActivity = null;
    private static MessageListener messageListener = null;

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void setMessageListener(MessageListener listener) {
        messageListener = listener;
    }

    public static Context getCurrentContext() {
        return currentActivity;
    }

    public static void sendMessage(String message, Map<String, String> params) {
        if (messageListener != null) {
            messageListener.onMessage(message, params);
        }
    }
}
