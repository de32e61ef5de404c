/*
 * Replaces the static native methods of QtActivityExtension and FirebaseMessagingBridge with
 * Robolectric shadows, so tests can run without the native library. Every replaced call appends
 * "name:argument" to one shared list, which tests read to see what reached the native side and in
 * which order.
 */
package com.melravex.vpnapp;

import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The Qt side's native callbacks, stood in by the tests: each call is recorded as "name:argument". */
public final class NativeSide {
    /**
     * Shared by all shadows and never cleared here; tests clear it before each case.
     */
    public static final List<String> calls = new ArrayList<>();

    private NativeSide() {}

    @Implements(QtActivityExtension.class)
    public static class Activity extends ShadowActivity {
        @Implementation protected static void nativeOnMediaPicked(String path) { calls.add("picked:" + path); }
        @Implementation protected static void nativeOnMediaPickError(String message) { calls.add("error:" + message); }
        @Implementation protected static void nativeOnRecentMediaLoaded(String payload) { calls.add("recent:" + payload); }
        @Implementation protected static void nativeOnMediaAlbumsLoaded(String payload) { calls.add("albums:" + payload); }
    }

    @Implements(FirebaseMessagingBridge.class)
    public static class Bridge {
        @Implementation protected static void nativeOnPushToken(String token) { calls.add("token:" + token); }
        @Implementation protected static void nativeOnPushReceived(String payload) { calls.add("received:" + payload); }
        @Implementation protected static void nativeOnPushOpened(String payload) { calls.add("opened:" + payload); }
    }
}
