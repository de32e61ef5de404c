/*
 * Robolectric tests for the Qt host activity and the Android helpers it exposes to native code:
 * launch extras, VPN consent, media picking and camera capture, media-store listing behind a
 * permission, notification permission, installed apps and icons, the APK installer, and the back
 * key. Each test drives the activity through its controller or a shadow, answers the request it
 * started, and then checks two things: what the activity handed on, read from the strings the
 * NativeSide shadows collect in NativeSide.calls, and what the activity started. That list is
 * static, so every launch clears it first.
 */
package com.melravex.vpnapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtWindow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The NativeSide shadows stand in for the bridge and activity classes. Instrumenting the app
 * package lets the shadows apply to classes inside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melravex.vpnapp", shadows = {NativeSide.Activity.class, NativeSide.Bridge.class})
public class QtActivityExtensionTest {
    private ActivityController<QtActivityExtension> controller;
    private QtActivityExtension activity;

    @Before
    public void launch() {
        NativeSide.calls.clear();
        // The launch intent carries two extras: start hidden set to true, and a push payload. The
        // first test checks that both are handed on.
        controller = Robolectric.buildActivity(QtActivityExtension.class,
                new Intent(Intent.ACTION_MAIN).putExtra(QtActivityExtension.EXTRA_START_HIDDEN, true)
                        .putExtra(RaccoonFirebaseMessagingService.EXTRA_PUSH_PAYLOAD, "{\"id\":\"7\"}"));
        // setup() runs create, start, post-create, resume and visible, so every test starts with a
        // resumed activity.
        activity = controller.setup().get();
    }

    @After
    public void close() {
        // The lifecycle must end resumed for this chain to be valid. Any test that pauses the
        // activity has to resume it again.
        controller.pause().stop().destroy();
    }

    private ShadowActivity shadow() {
        return shadowOf(activity);
    }

    // Returns the newest recorded call. On an empty list get(-1) throws IndexOutOfBoundsException,
    // so callers use it only after something was recorded.
    private String last() {
        return NativeSide.calls.get(NativeSide.calls.size() - 1);
    }

    // The hidden override is read once and cleared. A true extra yields 1 and the next read yields
    // 0. A later intent with false yields -1. The payload is reported once as "opened:" plus the
    // raw JSON. The new intent has no payload, so the count stays at 1.
    @Test
    public void launchHandsOnStartHiddenAndTheTappedPush() {
        assertEquals(1, QtActivityExtension.takeLaunchHiddenOverride());
        assertEquals(0, QtActivityExtension.takeLaunchHiddenOverride());
        assertEquals("[opened:{\"id\":\"7\"}]", NativeSide.calls.toString());
        controller.newIntent(new Intent().putExtra(QtActivityExtension.EXTRA_START_HIDDEN, false));
        assertEquals(-1, QtActivityExtension.takeLaunchHiddenOverride());
        assertEquals(1, NativeSide.calls.size());
    }

    @Test
    public void vpnConsentAnswerIsKeptForNativeCode() {
        // A non-null prepare result makes VpnService.prepare return a consent intent, so the
        // request below actually starts an activity.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        for (int answer : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // Resetting before each answer puts the flag back to waiting. Without it the second
            // loop pass would start already answered.
            QtActivityExtension.resetPermissionResult();
            assertTrue(QtActivityExtension.isWaitingForResult());
            activity.startActivityForResult(VpnService.prepare(activity), 1001);
            Intent asked = shadow().getNextStartedActivityForResult().intent;
            // The same flow runs for both answers. After any answer the waiting flag clears, and
            // the kept result is true only for RESULT_OK.
            shadow().receiveResult(asked, answer, null);
            assertFalse(QtActivityExtension.isWaitingForResult());
            assertEquals(answer == Activity.RESULT_OK, QtActivityExtension.getLastPermissionResult());
        }
    }

    @Test
    public void pickedMediaIsCopiedToTheCacheAndACancelReportsNothing() throws Exception {
        Uri uri = Uri.parse("content://media/external/images/media/photo.jpg");
        // The registered stream stands in for the file behind the URI. The copy must hold exactly
        // these four bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("jpeg".getBytes()));
        QtActivityExtension.openMediaPicker(activity);
        Intent picker = shadow().getNextStartedActivityForResult().intent;
        shadow().receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The copy is named after the URI's last path segment and placed under cache/picked_media.
        // Native code gets "picked:" plus its absolute path.
        File copy = new File(activity.getCacheDir(), "picked_media/photo.jpg");
        assertEquals("picked:" + copy.getAbsolutePath(), last());
        assertEquals("jpeg", new String(java.nio.file.Files.readAllBytes(copy.toPath())));

        NativeSide.calls.clear();
        QtActivityExtension.openMediaPicker(activity);
        // A cancelled pick records nothing at all, not even an error.
        shadow().receiveResult(shadow().getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(NativeSide.calls.isEmpty());
    }

    @Test
    public void cameraPhotoIsSavedAsJpeg() {
        QtActivityExtension.openCameraCapture(activity);
        Intent camera = shadow().getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The camera returns its image as a Bitmap in the "data" extra. It is written as a file
        // whose name starts with camera_ in the same cache folder, and the file must be non-empty.
        shadow().receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(last().startsWith("picked:" + new File(activity.getCacheDir(), "picked_media/camera_").getAbsolutePath()));
        assertTrue(new File(last().substring("picked:".length())).length() > 0);
        // A result with no "data" extra is reported as an error string rather than a path.
        shadow().receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals("error:Camera returned no image", last());
    }

    /** The media store: one image in album "b1", newest first. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and order are ignored. Only a URI whose path contains "images"
         * gets the row, so video queries come back empty.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "date_added", "_display_name", "bucket_id", "bucket_display_name"});
            if (uri.getPath().contains("images")) c.addRow(new Object[] {5, 100, "cat.jpg", "b1", "Camera"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void recentMediaAndAlbumsWaitForTheStoragePermission() throws Exception {
        // Registering under the "media" authority routes the activity's media-store queries to
        // this provider.
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider());
        NativeSide.calls.clear();
        QtActivityExtension.loadMediaAlbums(activity);
        // Without the storage permission the activity asks with request code 1005 and reports
        // nothing until the answer arrives.
        assertEquals(1005, shadow().getLastRequestedPermission().requestCode);
        assertTrue(NativeSide.calls.isEmpty());
        String[] storage = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
        activity.onRequestPermissionsResult(1005, storage, new int[] {PackageManager.PERMISSION_DENIED});
        // A denial still answers both waiting requests, each with an empty JSON array.
        assertEquals("[recent:[], albums:[]]", NativeSide.calls.toString());

        NativeSide.calls.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        QtActivityExtension.loadRecentMedia(activity);
        // The item URI is the external images base plus _id 5. org.json escapes each "/" as "\/".
        assertTrue(last().startsWith("recent:[{\"uri\":\"content:\\/\\/media\\/external\\/images\\/media\\/5\""));
        QtActivityExtension.loadMediaAlbums(activity);
        // Albums start with an "All media" entry with an empty id that counts every item. Each
        // bucket follows, keyed by bucket_id and titled by bucket_display_name.
        assertTrue(last().contains("{\"id\":\"\",\"title\":\"All media\",\"count\":1"));
        assertTrue(last().contains("{\"id\":\"b1\",\"title\":\"Camera\",\"count\":1"));
    }

    @Test
    public void notificationPermissionIsAskedOnceThenSettingsOpen() {
        // With notifications disabled, the first request asks for POST_NOTIFICATIONS with code
        // 1006. The second request opens the app's notification settings instead. Each request
        // runs through the main looper, which is why idle() comes before every check.
        shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        QtActivityExtension.requestNotificationPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1006, shadow().getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                shadow().getLastRequestedPermission().requestedPermissions);
        QtActivityExtension.requestNotificationPermission();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadow().getNextStartedActivity().getAction());
    }

    @Test
    public void installedAppsAndTheirIconsForSplitTunnelling() {
        PackageManager pm = activity.getPackageManager();
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Main";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.packageName = "com.example.mail";
        mail.nonLocalizedLabel = "Mail";
        // Only activities matching MAIN plus LAUNCHER are listed. Each entry is "package|label".
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), mail);
        assertEquals("[com.example.mail|Mail]", Arrays.toString(QtActivityExtension.getInstalledApps(activity)));
        shadowOf(pm).setApplicationIcon("com.example.mail", new ColorDrawable(Color.RED));
        byte[] png = QtActivityExtension.getAppIconPng(activity, "com.example.mail");
        // The icon is returned as a PNG, checked by its signature bytes. It is drawn at 96 by 96,
        // so pixel (48, 48) is the centre and must be the drawable's red. A package that is not
        // installed yields null.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(96, icon.getWidth());
        assertEquals(Color.RED, icon.getPixel(48, 48));
        assertNull(QtActivityExtension.getAppIconPng(activity, "not.installed"));
    }

    @Test
    public void updaterStartsTheInstallerThroughTheQtProvider() throws Exception {
        File apk = new File(activity.getCacheDir(), "update.apk");
        assertTrue(apk.createNewFile());
        // The helper needs a context before installApk. The APK in the cache directory is offered
        // as a content URI on the qtprovider authority under "cache", with the package-archive
        // type and a read grant for the installer.
        UpdaterHelper.setContext(activity);
        UpdaterHelper.installApk(apk.getPath());
        Intent install = shadow().getNextStartedActivity();
        assertEquals("content://com.melravex.vpnapp.qtprovider/cache/update.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void backKeyFocusesTheQtWindowAndVisibilityReachesBiometricHelper() {
        // Clearing focus first makes the back key the thing that gives focus back to the Qt
        // window, which is the first child of the content view.
        QtWindow.windowFocusChanged(false, QtWindow.focusedWindowId());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        View window = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(window.getId(), QtWindow.focusedWindowId());
        // BiometricHelper sees the activity only while it is started. Resuming afterwards keeps
        // the teardown's pause valid.
        assertEquals(activity, BiometricHelper.visibleActivity());
        controller.pause().stop();
        assertNull(BiometricHelper.visibleActivity());
        controller.start().resume();
    }
}
