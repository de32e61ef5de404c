/*
 * Hands the push token, received pushes and tapped pushes to the native Qt side. Native code is
 * only there while the Qt activity is up, which ready() tells.
 */
package com.melravex.vpnapp;

import android.util.Log;

public final class FirebaseMessagingBridge {
    private static final String TAG = "FcmBridge";

    private FirebaseMessagingBridge() {}

    public static boolean ready() {
        return QtActivityExtension.getInstance() != null;
    }

    public static void deliverToken(String token) {
        if (!ready()) {
            Log.i(TAG, "push token received before the native side: " + token);
            return;
        }
        nativeOnPushToken(token);
    }

    public static void deliverPushReceived(String payloadJson) {
        if (ready()) nativeOnPushReceived(payloadJson);
    }

    public static void deliverPushOpened(String payloadJson) {
        if (ready()) nativeOnPushOpened(payloadJson);
    }

    private static native void nativeOnPushToken(String token);
    private static native void nativeOnPushReceived(String payloadJson);
    private static native void nativeOnPushOpened(String payloadJson);
}
