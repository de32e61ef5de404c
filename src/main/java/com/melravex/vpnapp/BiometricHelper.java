/* Keeps which activity is visible, for the biometric lock that the native side shows. */
package com.melravex.vpnapp;

import android.app.Activity;
import java.lang.ref.WeakReference;

public final class BiometricHelper {
    private static WeakReference<Activity> visible = new WeakReference<>(null);

    private BiometricHelper() {}

    public static void onActivityStarted(Activity activity) {
        visible = new WeakReference<>(activity);
    }

    public static void onActivityStopped() {
        visible = new WeakReference<>(null);
    }

    public static Activity visibleActivity() {
        return visible.get();
    }
}
