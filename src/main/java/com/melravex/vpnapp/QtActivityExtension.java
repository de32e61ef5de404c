/*
 * Bridges Android features to the native Qt side of the app from the host activity: launch and
 * push intent extras, the VPN consent answer, picking photos or videos from system pickers, the
 * camera or a recent-media grid, listing media albums, notification permission, and the list of
 * launchable apps with their icons. Static entry points receive the activity, check that it is
 * this class, and either act at once or record pending flags and ask for storage permission,
 * finishing the work in onRequestPermissionsResult. Results go back through the four native
 * callbacks as absolute file paths or JSON array strings. Shared static state (instance, the
 * hidden-launch override and the VPN result flags) lets callers without an activity reference read
 * outcomes. Picked files and thumbnails are written under the app cache directory.
 */
package com.melravex.vpnapp;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.qtproject.qt.android.QtWindowFocus;
import org.qtproject.qt.android.bindings.QtActivity;

public class QtActivityExtension extends QtActivity {
    private static final String TAG = "QtActivityExtension";
    /**
     * Request codes route answers: 1001, 1003 and 1004 come back through onActivityResult, while
     * 1002, 1005 and 1006 come back through onRequestPermissionsResult and are kept from Qt there.
     */
    private static final int VPN_REQUEST_CODE = 1001;
    private static final int PERMISSIONS_REQUEST_CODE = 1002;
    private static final int MEDIA_PICKER_REQUEST_CODE = 1003;
    private static final int CAMERA_CAPTURE_REQUEST_CODE = 1004;
    private static final int MEDIA_LIBRARY_PERMISSION_REQUEST_CODE = 1005;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 1006;
    /**
     * Preference flag recording that the runtime notification dialog has been shown once;
     * requestNotificationPermission combines it with the rationale check to choose between asking
     * again and opening system settings.
     */
    private static final String NOTIFICATION_ASKED_KEY = "notification_permission_asked";

    /**
     * Boolean extra a launch intent may carry; handleLaunchModeIntent reads it, removes it and
     * turns it into launchHiddenOverride.
     */
    public static final String EXTRA_START_HIDDEN = "com.melravex.vpnapp.START_HIDDEN";

    /**
     * VPN consent handshake: resetPermissionResult sets waiting to true and the result to false,
     * and onActivityResult for VPN_REQUEST_CODE stores the answer and ends the wait. Both are
     * static so callers can poll them without holding the activity.
     */
    private static boolean waitingForPermissionResult = false;
    private static boolean lastPermissionResult = false;
    /**
     * Latest created activity, used by requestNotificationPermission and getInstance; onDestroy
     * clears it only when it still points at the dying activity, so a newer activity is not lost.
     */
    private static QtActivityExtension instance = null;
    /**
     * Written by handleLaunchModeIntent and consumed once by takeLaunchHiddenOverride.
     */
    private static int launchHiddenOverride = 0; // 0=no extra, 1=hidden, -1=visible
    /**
     * Deferred loads waiting for the storage permission answer; pendingAlbumId is the bucket
     * filter for the deferred recent-media load, where "" means all media.
     */
    private boolean pendingRecentMediaLoad = false;
    private boolean pendingMediaAlbumsLoad = false;
    private String pendingAlbumId = "";

    /**
     * Read-and-clear: an intent with the extra set to true makes the first call return 1, and a
     * second call returns 0 until another intent sets the value again.
     */
    public static int takeLaunchHiddenOverride() {
        int result = launchHiddenOverride;
        launchHiddenOverride = 0;
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Allow free rotation on large and extra-large screens
        if ((getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onCreate(savedInstanceState);
        // The static instance is published after super.onCreate, so static callers see this
        // activity only after the Qt base setup has run.
        instance = this;
        Log.d(TAG, "QtActivityExtension created");

        // Check for launch mode intent
        handleLaunchModeIntent(getIntent());
        // Both handlers remove the extra they consume, so a later pass over the same Intent object
        // does not act on it twice.
        handlePushIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent, whose extras the two
        // handlers then strip.
        setIntent(intent);
        handleLaunchModeIntent(intent);
        handlePushIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BiometricHelper.onActivityStopped();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so the helper learns each time the activity becomes visible or
        // hidden.
        BiometricHelper.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded on every resume, not only on the first start.
        PlayUpdate.onResume(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On the back key's down event the decor view is given window focus first, and the event
        // is still dispatched normally afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            QtWindowFocus.ensureFocused(getWindow().getDecorView());
        }
        return super.dispatchKeyEvent(event);
    }

    private void handleLaunchModeIntent(Intent intent) {
        if (intent == null) return;
        // hasExtra tells an absent extra, which leaves the override untouched, apart from an
        // explicit false, which sets it to -1. For example, START_HIDDEN=false produces -1, while
        // no extra keeps the earlier value.
        if (intent.hasExtra(EXTRA_START_HIDDEN)) {
            boolean startHidden = intent.getBooleanExtra(EXTRA_START_HIDDEN, false);
            intent.removeExtra(EXTRA_START_HIDDEN);
            launchHiddenOverride = startHidden ? 1 : -1;
            Log.d(TAG, "launch shortcut: " + (startHidden ? "hidden" : "visible"));
        }
    }

    private void handlePushIntent(Intent intent) {
        if (intent == null) return;
        String payload = intent.getStringExtra(RaccoonFirebaseMessagingService.EXTRA_PUSH_PAYLOAD);
        // A missing or empty payload is ignored and the extra is left as is.
        if (payload == null || payload.isEmpty()) return;
        // Removed before delivery so re-reading this Intent, such as through getIntent, does not
        // report the same tap twice.
        intent.removeExtra(RaccoonFirebaseMessagingService.EXTRA_PUSH_PAYLOAD);
        Log.d(TAG, "push tapped");
        FirebaseMessagingBridge.deliverPushOpened(payload);
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, "========== QtActivity onDestroy ==========");
        Log.e(TAG, "isFinishing: " + isFinishing());
        Log.e(TAG, "isChangingConfigurations: " + isChangingConfigurations());

        // A real exit (finishing, not a configuration change) leaves the VPN running.
        if (isFinishing() && !isChangingConfigurations()) {
            Log.e(TAG, "Activity finishing, leaving VPN running");
            // Don't stop VPN when user exits the app
            if (instance == this) {
                instance = null;
            }

            // Qt's native cleanup can hang on exit, so end the process right away.
            Log.e(TAG, "Killing process to avoid Qt hang");
            // System.exit ends the process here, so super.onDestroy and the code below never run
            // on a real exit.
            System.exit(0);
            return;
        }

        // A configuration change falls through to the normal teardown, and the VPN is left as is.
        if (isChangingConfigurations()) {
            Log.e(TAG, "Configuration change (rotation), NOT stopping VPN");
        }

        super.onDestroy();
        // Guarded so that a replacement activity created before this one is destroyed keeps its
        // reference.
        if (instance == this) {
            instance = null;
        }
        Log.e(TAG, "========== QtActivity onDestroy DONE ==========");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (requestCode == VPN_REQUEST_CODE) {
            // Only RESULT_OK counts as consent, and a cancel or any other code stores false.
            boolean accepted = (resultCode == android.app.Activity.RESULT_OK);
            Log.d(TAG, "VPN permission result: " + accepted);
            lastPermissionResult = accepted;
            waitingForPermissionResult = false;
        }

        if (requestCode == MEDIA_PICKER_REQUEST_CODE) {
            // A cancelled pick sends nothing to native code. OK without a URI, or any code other
            // than OK or cancel, is reported as an error.
            if (resultCode == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
                handlePickedMedia(data.getData());
            } else if (resultCode != android.app.Activity.RESULT_CANCELED) {
                nativeOnMediaPickError("Media picker returned no data");
            }
        }

        if (requestCode == CAMERA_CAPTURE_REQUEST_CODE) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                // data may be null here; handleCapturedImage checks for that and reports its own
                // errors.
                handleCapturedImage(data);
            } else if (resultCode != android.app.Activity.RESULT_CANCELED) {
                nativeOnMediaPickError("Camera capture failed");
            }
        }

        // Handle URI result and take persistable permissions
        if (data != null && data.getData() != null) {
            Uri uri = data.getData();
            Log.d(TAG, "Received URI: " + uri.toString());

            // This block runs for every request code that returns a URI, including picker results
            // already copied by handlePickedMedia. takeFlags keeps only the read and write bits of
            // the result's grant, so a read-only grant gives just FLAG_GRANT_READ_URI_PERMISSION.
            // When the grant is not persistable the resolver throws SecurityException, which is
            // logged and ignored.
            try {
                // Get the intent flags from the original data
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                               Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                if (takeFlags != 0) {
                    // Take persistable URI permission so we can access this URI later
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    Log.d(TAG, "Took persistable URI permission for: " + uri);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Failed to take persistable permission: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "Unexpected error taking permission: " + e.getMessage());
            }
        } else if (data == null) {
            Log.w(TAG, "onActivityResult received null Intent data");
        } else if (data.getData() == null) {
            Log.w(TAG, "onActivityResult received Intent with null URI");
        }

        // Results always reach Qt afterwards, including those for request codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void openMediaPicker(Activity activity) {
        // The result comes back to this class's onActivityResult, so any other activity type gets
        // an immediate error instead.
        if (!(activity instanceof QtActivityExtension)) {
            nativeOnMediaPickError("QtActivityExtension is not available");
            return;
        }

        try {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galleryIntent.setType("*/*");
            galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent imageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            imageIntent.setType("image/*");
            imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent videoIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            videoIntent.setType("video/*");
            videoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent documentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            documentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            documentIntent.setType("*/*");
            documentIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            documentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            documentIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            // From API 33 the system ACTION_PICK_IMAGES picker is started and the method returns.
            // Below that, a chooser led by the GET_CONTENT intent offers the image, video and
            // document pickers as extra choices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Intent pickImages = new Intent(android.provider.MediaStore.ACTION_PICK_IMAGES);
                activity.startActivityForResult(pickImages, MEDIA_PICKER_REQUEST_CODE);
                return;
            }

            Intent chooser = Intent.createChooser(galleryIntent, "Select photo or video");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{imageIntent, videoIntent, documentIntent});
            activity.startActivityForResult(chooser, MEDIA_PICKER_REQUEST_CODE);
        } catch (Exception e) {
            // Any failure to start the chooser, such as no matching activity, retries with a plain
            // ACTION_OPEN_DOCUMENT picker. If that fails too, the exception message, or a fixed
            // text, goes to native code.
            Log.w(TAG, "Chooser failed, falling back to document picker", e);
            try {
                Intent fallback = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                fallback.addCategory(Intent.CATEGORY_OPENABLE);
                fallback.setType("*/*");
                fallback.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fallback.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                activity.startActivityForResult(fallback, MEDIA_PICKER_REQUEST_CODE);
            } catch (Exception finalError) {
                Log.e(TAG, "Failed to open any media picker", finalError);
                nativeOnMediaPickError(finalError.getMessage() != null ? finalError.getMessage() : "Failed to open media picker");
            }
        }
    }

    public static void openCameraCapture(Activity activity) {
        if (!(activity instanceof QtActivityExtension)) {
            nativeOnMediaPickError("QtActivityExtension is not available");
            return;
        }

        try {
            // No EXTRA_OUTPUT is given, so the camera app returns a small Bitmap in the "data"
            // extra, and handleCapturedImage saves that.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            activity.startActivityForResult(cameraIntent, CAMERA_CAPTURE_REQUEST_CODE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open camera", e);
            nativeOnMediaPickError(e.getMessage() != null ? e.getMessage() : "Failed to open camera");
        }
    }

    public static void loadRecentMedia(Activity activity) {
        if (!(activity instanceof QtActivityExtension)) {
            // An empty array is still sent, so the native side gets a reply even when no extension
            // activity is available.
            nativeOnRecentMediaLoaded("[]");
            return;
        }

        QtActivityExtension extension = (QtActivityExtension) activity;
        // Without permission the request is parked: the album filter is cleared and the reply
        // arrives later from onRequestPermissionsResult.
        if (!extension.hasRecentMediaPermission()) {
            extension.pendingRecentMediaLoad = true;
            extension.pendingAlbumId = "";
            extension.requestRecentMediaPermission();
            return;
        }

        extension.loadRecentMediaInternal();
    }

    public static void pickRecentMedia(Activity activity, String uriString) {
        if (!(activity instanceof QtActivityExtension)) {
            nativeOnMediaPickError("QtActivityExtension is not available");
            return;
        }

        // Expects a content URI string such as the "uri" field built by loadRecentMediaFromUri;
        // the item is copied to cache like a picker result.
        if (uriString == null || uriString.isEmpty()) {
            nativeOnMediaPickError("Recent media URI is empty");
            return;
        }

        try {
            ((QtActivityExtension) activity).handlePickedMedia(Uri.parse(uriString));
        } catch (Exception e) {
            Log.e(TAG, "Failed to pick recent media", e);
            nativeOnMediaPickError(e.getMessage() != null ? e.getMessage() : "Failed to pick recent media");
        }
    }

    public static void loadMediaAlbums(Activity activity) {
        if (!(activity instanceof QtActivityExtension)) {
            nativeOnMediaAlbumsLoaded("[]");
            return;
        }

        QtActivityExtension extension = (QtActivityExtension) activity;
        if (!extension.hasRecentMediaPermission()) {
            // Both flags are set, so after the permission answer both the album list and a
            // recent-media list are sent back. The recent list uses whatever pendingAlbumId
            // currently holds.
            extension.pendingMediaAlbumsLoad = true;
            extension.pendingRecentMediaLoad = true;
            extension.requestRecentMediaPermission();
            return;
        }

        extension.loadMediaAlbumsInternal();
    }

    public static void loadRecentMediaForAlbum(Activity activity, String bucketId) {
        if (!(activity instanceof QtActivityExtension)) {
            nativeOnRecentMediaLoaded("[]");
            return;
        }

        QtActivityExtension extension = (QtActivityExtension) activity;
        if (!extension.hasRecentMediaPermission()) {
            extension.pendingRecentMediaLoad = true;
            // A null bucket id becomes "", which means no album filter throughout this class.
            extension.pendingAlbumId = bucketId == null ? "" : bucketId;
            extension.requestRecentMediaPermission();
            return;
        }

        extension.loadRecentMediaInternal(bucketId == null ? "" : bucketId);
    }

    /**
     * Resolves a display name, copies the content into cache/picked_media/<name>, overwriting any
     * earlier file with that name, and sends the absolute path to native code. Every failure is
     * turned into one error callback.
     */
    private void handlePickedMedia(Uri uri) {
        try {
            ContentResolver resolver = getContentResolver();
            String displayName = queryFileName(resolver, uri);
            if (displayName != null) {
                // Keep only the last path component so the copy stays inside the cache directory
                displayName = displayName.substring(displayName.lastIndexOf('/') + 1);
            }
            // Empty, "." or ".." names would not give a usable file in the directory, so a
            // timestamp name such as picked_media_<millis> is used instead; it has no extension.
            if (displayName == null || displayName.isEmpty() || displayName.equals(".") || displayName.equals("..")) {
                displayName = "picked_media_" + System.currentTimeMillis();
            }

            File directory = new File(getCacheDir(), "picked_media");
            // If the directory is missing and cannot be created, the pick ends with an error.
            if (!directory.exists() && !directory.mkdirs()) {
                nativeOnMediaPickError("Failed to create cache directory");
                return;
            }

            File outputFile = new File(directory, displayName);
            // try-with-resources closes both streams even when copying throws, and the outer catch
            // then reports the exception message.
            try (InputStream inputStream = resolver.openInputStream(uri)) {
                if (inputStream == null) {
                    nativeOnMediaPickError("Failed to open selected media");
                    return;
                }

                try (FileOutputStream outputStream = new FileOutputStream(outputFile, false)) {
                    // Copies in 8 KB chunks until read returns -1 at end of stream, writing only
                    // the bytes read each time.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                }
            }

            // Reached only after the whole copy succeeded and both streams are closed.
            nativeOnMediaPicked(outputFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Failed to process picked media", e);
            nativeOnMediaPickError(e.getMessage() != null ? e.getMessage() : "Unknown media picker error");
        }
    }

    private void handleCapturedImage(Intent data) {
        try {
            if (data == null || data.getExtras() == null) {
                nativeOnMediaPickError("Camera returned no image");
                return;
            }

            // The "data" extra must hold a Bitmap; anything else, including a missing extra, is
            // reported as invalid.
            Object extra = data.getExtras().get("data");
            if (!(extra instanceof Bitmap)) {
                nativeOnMediaPickError("Camera returned invalid image data");
                return;
            }

            Bitmap bitmap = (Bitmap) extra;
            File directory = new File(getCacheDir(), "picked_media");
            if (!directory.exists() && !directory.mkdirs()) {
                nativeOnMediaPickError("Failed to create camera cache directory");
                return;
            }

            // A timestamp name means a second capture does not overwrite the first, and the image
            // is saved as JPEG at quality 92 in the same folder as picked files.
            File outputFile = new File(directory, "camera_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream outputStream = new FileOutputStream(outputFile, false)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, outputStream);
                outputStream.flush();
            }

            nativeOnMediaPicked(outputFile.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle captured image", e);
            nativeOnMediaPickError(e.getMessage() != null ? e.getMessage() : "Failed to capture image");
        }
    }

    private void loadRecentMediaInternal() {
        // An empty bucket id queries every album.
        loadRecentMediaInternal("");
    }

    /**
     * Images and videos are queried separately, each capped at the 60 newest rows, so the merged
     * list holds up to 120 items before being sorted newest first. Query failures inside
     * loadRecentMediaFromUri are only logged, so one type can be missing from the reply, and any
     * failure here sends "[]".
     */
    private void loadRecentMediaInternal(String bucketId) {
        try {
            JSONArray array = new JSONArray();
            java.util.List<JSONObject> items = new java.util.ArrayList<>();
            ContentResolver resolver = getContentResolver();
            loadRecentMediaFromUri(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            android.provider.MediaStore.Images.Media._ID,
                            android.provider.MediaStore.Images.Media.DATE_ADDED,
                            android.provider.MediaStore.Images.Media.DISPLAY_NAME
                    },
                    "image",
                    resolver,
                    items,
                    bucketId);
            loadRecentMediaFromUri(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            android.provider.MediaStore.Video.Media._ID,
                            android.provider.MediaStore.Video.Media.DATE_ADDED,
                            android.provider.MediaStore.Video.Media.DISPLAY_NAME
                    },
                    "video",
                    resolver,
                    items,
                    bucketId);

            // Collections.sort is stable, so on equal dateAdded values images stay ahead of videos
            // because they were added first.
            java.util.Collections.sort(items, new java.util.Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject left, JSONObject right) {
                    long leftDate = left.optLong("dateAdded", 0);
                    long rightDate = right.optLong("dateAdded", 0);
                    // Arguments are reversed to sort in descending order: dates 100 and 200
                    // compare as positive, so the item dated 200 comes first.
                    return Long.compare(rightDate, leftDate);
                }
            });

            for (JSONObject item : items) {
                array.put(item);
            }

            nativeOnRecentMediaLoaded(array.toString());
        } catch (Exception e) {
            Log.e(TAG, "Failed to load recent media", e);
            nativeOnRecentMediaLoaded("[]");
        }
    }

    private void loadMediaAlbumsInternal() {
        try {
            ContentResolver resolver = getContentResolver();
            // Keyed by bucket id and shared by both passes, so a folder holding both images and
            // videos becomes one album whose count covers both types.
            java.util.Map<String, JSONObject> albums = new java.util.HashMap<>();
            collectAlbumsFromUri(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image",
                    resolver,
                    albums);
            collectAlbumsFromUri(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    "video",
                    resolver,
                    albums);

            JSONArray result = new JSONArray();
            int totalCount = 0;
            String latestPreview = "";
            long latestDate = 0;
            // Totals every album's count and keeps the preview of the newest album. For counts 3
            // and 5 the total is 8. The strict > means that on a date tie the album met first in
            // HashMap order, which is unspecified, supplies the preview.
            for (JSONObject album : albums.values()) {
                totalCount += album.optInt("count", 0);
                if (album.optLong("dateAdded", 0) > latestDate) {
                    latestDate = album.optLong("dateAdded", 0);
                    latestPreview = album.optString("preview", "");
                }
            }

            // A synthetic first entry with id "" maps to the unfiltered recent list. Its count
            // sums the albums, so rows skipped for lacking a bucket id are not included.
            JSONObject recentAlbum = new JSONObject();
            recentAlbum.put("id", "");
            recentAlbum.put("title", "All media");
            recentAlbum.put("count", totalCount);
            recentAlbum.put("preview", latestPreview);
            recentAlbum.put("dateAdded", latestDate);
            result.put(recentAlbum);

            java.util.List<JSONObject> sorted = new java.util.ArrayList<>(albums.values());
            // Real albums follow the synthetic entry, newest first by their latest item.
            java.util.Collections.sort(sorted, new java.util.Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject left, JSONObject right) {
                    long leftDate = left.optLong("dateAdded", 0);
                    long rightDate = right.optLong("dateAdded", 0);
                    return Long.compare(rightDate, leftDate);
                }
            });

            for (JSONObject album : sorted) {
                result.put(album);
            }

            nativeOnMediaAlbumsLoaded(result.toString());
        } catch (Exception e) {
            Log.e(TAG, "Failed to load media albums", e);
            nativeOnMediaAlbumsLoaded("[]");
        }
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked, and both the recent-media and album loads depend on
     * it.
     */
    private boolean hasRecentMediaPermission() {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestRecentMediaPermission() {
        Log.d(TAG, "Requesting recent media permissions");
        // The answer arrives in onRequestPermissionsResult with
        // MEDIA_LIBRARY_PERMISSION_REQUEST_CODE, where the pending loads are run.
        ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                MEDIA_LIBRARY_PERMISSION_REQUEST_CODE);
    }

    private void loadRecentMediaFromUri(Uri collection, String[] projection, String type, ContentResolver resolver,
                                        java.util.List<JSONObject> items, String bucketId) {
        Cursor cursor = null;
        try {
            String selection = null;
            String[] selectionArgs = null;
            // A non-empty bucket id limits the query to one album through a bound argument;
            // otherwise all rows are returned.
            if (bucketId != null && !bucketId.isEmpty()) {
                selection = "bucket_id = ?";
                selectionArgs = new String[]{bucketId};
            }
            cursor = resolver.query(collection,
                    projection,
                    selection,
                    selectionArgs,
                    android.provider.MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (cursor == null) {
                return;
            }

            // The MediaColumns names match the Images and Video columns in the projection, so one
            // lookup serves both collections.
            int idColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns._ID);
            int dateColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DATE_ADDED);
            int nameColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);

            int added = 0;
            // Stops after 60 items. The cursor's rows are newest first, so these are the 60
            // latest of this type.
            while (cursor.moveToNext() && added < 60) {
                long id = cursor.getLong(idColumn);
                long dateAdded = cursor.getLong(dateColumn);
                String displayName = cursor.getString(nameColumn);
                // The item URI is the collection URI with the row id appended, the same form
                // pickRecentMedia later parses back.
                Uri contentUri = Uri.withAppendedPath(collection, String.valueOf(id));
                // Building a preview may write a thumbnail file; on failure it returns "" and the
                // item is still added.
                String preview = createMediaPreview(contentUri, type, id);
                JSONObject item = new JSONObject();
                item.put("uri", contentUri.toString());
                item.put("preview", preview);
                item.put("type", type);
                item.put("name", displayName != null ? displayName : "");
                item.put("dateAdded", dateAdded);
                items.add(item);
                added++;
            }
        } catch (Exception e) {
            // Items already added before a failure stay in the list, so the caller can get a
            // partial result.
            Log.w(TAG, "Failed to query recent media: " + type, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void collectAlbumsFromUri(Uri collection, String type, ContentResolver resolver,
                                      java.util.Map<String, JSONObject> albums) {
        Cursor cursor = null;
        try {
            // Rows are read newest first, so the first row seen for a bucket in this collection is
            // its latest, and its thumbnail becomes the preview.
            cursor = resolver.query(collection,
                    new String[]{
                            android.provider.MediaStore.MediaColumns._ID,
                            android.provider.MediaStore.MediaColumns.DATE_ADDED,
                            android.provider.MediaStore.MediaColumns.BUCKET_ID,
                            android.provider.MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
                    },
                    null,
                    null,
                    android.provider.MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (cursor == null) {
                return;
            }

            int idColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns._ID);
            int dateColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DATE_ADDED);
            int bucketIdColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.BUCKET_ID);
            int bucketNameColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                long dateAdded = cursor.getLong(dateColumn);
                String bucketId = cursor.getString(bucketIdColumn);
                String bucketName = cursor.getString(bucketNameColumn);
                // Rows without a bucket id belong to no album and are skipped, so they are not
                // counted.
                if (bucketId == null || bucketId.isEmpty()) {
                    continue;
                }

                JSONObject album = albums.get(bucketId);
                if (album == null) {
                    String preview = createMediaPreview(Uri.withAppendedPath(collection, String.valueOf(id)), type, id);
                    album = new JSONObject();
                    album.put("id", bucketId);
                    // A missing or empty bucket name shows as "Unknown".
                    album.put("title", bucketName != null && !bucketName.isEmpty() ? bucketName : "Unknown");
                    album.put("count", 1);
                    album.put("preview", preview);
                    album.put("dateAdded", dateAdded);
                    albums.put(bucketId, album);
                } else {
                    album.put("count", album.optInt("count", 0) + 1);
                    // Within one collection a later row is never newer, so this swap takes effect
                    // when the video pass finds an item newer than the bucket's latest image.
                    if (dateAdded > album.optLong("dateAdded", 0)) {
                        album.put("preview", createMediaPreview(Uri.withAppendedPath(collection, String.valueOf(id)), type, id));
                        album.put("dateAdded", dateAdded);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to collect albums: " + type, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the absolute path of a cached JPEG thumbnail named <type>_<id>.jpg, or "" on any
     * failure. An existing file is reused as is, so a preview is built only once per media id and
     * type.
     */
    private String createMediaPreview(Uri uri, String type, long id) {
        try {
            File cacheDir = new File(getCacheDir(), "recent_media_previews");
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                return "";
            }

            File previewFile = new File(cacheDir, type + "_" + id + ".jpg");
            if (previewFile.exists()) {
                return previewFile.getAbsolutePath();
            }

            Bitmap thumbnail;
            // API 29 and later ask the resolver for a 320x320 thumbnail. Older versions decode the
            // full stream, with no size limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnail = getContentResolver().loadThumbnail(uri, new Size(320, 320), null);
            } else {
                InputStream input = getContentResolver().openInputStream(uri);
                thumbnail = BitmapFactory.decodeStream(input);
                if (input != null) {
                    input.close();
                }
            }

            // A null bitmap returns "" and writes no file, so a later call tries again.
            if (thumbnail == null) {
                return "";
            }

            try (FileOutputStream outputStream = new FileOutputStream(previewFile, false)) {
                // Saved as JPEG at quality 85; the path returned afterwards is what goes into the
                // "preview" fields.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
                outputStream.flush();
            }
            return previewFile.getAbsolutePath();
        } catch (Exception e) {
            Log.w(TAG, "Failed to create preview for " + uri, e);
            return "";
        }
    }

    /**
     * Takes OpenableColumns.DISPLAY_NAME from the first row of the resolver query. A null value in
     * that column is returned as is, and handlePickedMedia then uses a timestamp name.
     */
    private String queryFileName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to query file name", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The fallback when the query fails or has no name column. getLastPathSegment decodes the
        // segment, so a segment like "primary:DCIM/img.jpg" is trimmed after its last slash to
        // "img.jpg".
        String segment = uri.getLastPathSegment();
        if (segment == null || segment.isEmpty()) {
            return null;
        }
        int slashIndex = segment.lastIndexOf('/');
        return slashIndex >= 0 ? segment.substring(slashIndex + 1) : segment;
    }

    /**
     * JNI callbacks implemented in native code. The loaders reply to errors and denials with "[]"
     * or an error message rather than staying silent.
     */
    public static native void nativeOnMediaPicked(String absolutePath);
    public static native void nativeOnMediaPickError(String message);
    public static native void nativeOnRecentMediaLoaded(String payload);
    public static native void nativeOnMediaAlbumsLoaded(String payload);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);

        // Any single grant is enough. An empty permissions array, as when the dialog is
        // interrupted, counts as a denial and sends empty replies.
        if (requestCode == MEDIA_LIBRARY_PERMISSION_REQUEST_CODE) {
            boolean anyGranted = false;
            for (int i = 0; i < permissions.length; i++) {
                Log.d(TAG, "Media permission " + permissions[i] + ": " +
                        (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    anyGranted = true;
                }
            }

            if (pendingRecentMediaLoad) {
                pendingRecentMediaLoad = false;
                if (anyGranted) {
                    // The deferred recent list runs with the saved bucket filter, which is then
                    // reset so the next deferral starts from "all media".
                    loadRecentMediaInternal(pendingAlbumId == null ? "" : pendingAlbumId);
                } else {
                    nativeOnRecentMediaLoaded("[]");
                }
                pendingAlbumId = "";
            }

            // Checked after the recent-media block, so when loadMediaAlbums set both flags the
            // recent list is sent before the album list.
            if (pendingMediaAlbumsLoad) {
                pendingMediaAlbumsLoad = false;
                if (anyGranted) {
                    loadMediaAlbumsInternal();
                } else {
                    nativeOnMediaAlbumsLoaded("[]");
                }
            }
        }

        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // For this code the outcome is only logged; nothing else reads allGranted.
            boolean allGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                Log.d(TAG, "Permission " + permissions[i] + ": " +
                      (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            Log.d(TAG, "All permissions granted: " + allGranted);
        }

        // These three codes are consumed here, and every other code goes to Qt's handler.
        if (requestCode == PERMISSIONS_REQUEST_CODE ||
            requestCode == MEDIA_LIBRARY_PERMISSION_REQUEST_CODE ||
            requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // These request codes are handled here and not passed to Qt.
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // VPN permission result state
    public static boolean isWaitingForResult() { return waitingForPermissionResult; }
    /**
     * Meaningful only once isWaitingForResult turns false.
     */
    public static boolean getLastPermissionResult() { return lastPermissionResult; }
    /**
     * Call before starting the VPN consent activity: it marks the wait and clears the previous
     * answer, and onActivityResult for code 1001 ends the wait.
     */
    public static void resetPermissionResult() { waitingForPermissionResult = true; lastPermissionResult = false; }

    /**
     * Does nothing without a live activity and does its work on the UI thread. If notifications
     * are already enabled it returns at once. On API 33 and later without POST_NOTIFICATIONS, it
     * shows the runtime dialog when it has never been shown or the system asks for a rationale;
     * otherwise it opens the app's notification settings. For example, after the preference flag
     * is set and no rationale is requested, the settings page opens.
     */
    public static void requestNotificationPermission() {
        QtActivityExtension extension = instance;
        if (extension == null) {
            return;
        }

        extension.runOnUiThread(() -> {
            if (NotificationManagerCompat.from(extension).areNotificationsEnabled()) {
                return;
            }

            // getPreferences is a per-activity preference file, so the asked flag is stored with
            // this activity class.
            SharedPreferences preferences = extension.getPreferences(Activity.MODE_PRIVATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ActivityCompat.checkSelfPermission(extension, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && (!preferences.getBoolean(NOTIFICATION_ASKED_KEY, false)
                        || ActivityCompat.shouldShowRequestPermissionRationale(
                                extension, android.Manifest.permission.POST_NOTIFICATIONS))) {
                // The flag is written before the dialog is shown, so it counts as asked even if
                // the dialog is dismissed.
                preferences.edit().putBoolean(NOTIFICATION_ASKED_KEY, true).apply();
                ActivityCompat.requestPermissions(
                        extension,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION_REQUEST_CODE);
                return;
            }

            try {
                // Reached on older API levels, when permission is granted but notifications are
                // off, or when the dialog should not be shown again.
                extension.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, extension.getPackageName()));
            } catch (Exception e) {
                Log.w(TAG, "Notification settings did not open", e);
            }
        });
    }

    /**
     * Null before the first onCreate and after the current activity is destroyed.
     */
    public static QtActivityExtension getInstance() { return instance; }

    /**
     * Returns launchable apps except this one as "package|label" strings sorted by label ignoring
     * case, such as "com.example.mail|Mail". The map keeps one entry per package, so a package
     * with several launcher activities appears once, under the label of the last one resolved.
     */
    public static String[] getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
        Map<String, String> pkgToLabel = new HashMap<>();
        for (ResolveInfo ri : resolves) {
            String pkg = ri.activityInfo.packageName;
            if (pkg.equals(context.getPackageName())) continue;
            pkgToLabel.put(pkg, ri.loadLabel(pm).toString());
        }
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, String> e : pkgToLabel.entrySet()) {
            entries.add(e.getKey() + "|" + e.getValue());
        }
        Collections.sort(entries, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                // Package names cannot contain '|', so the label starts after the first '|' even
                // when the label itself contains one.
                String labelA = a.substring(a.indexOf('|') + 1);
                String labelB = b.substring(b.indexOf('|') + 1);
                return labelA.compareToIgnoreCase(labelB);
            }
        });
        String[] result = new String[entries.size()];
        entries.toArray(result);
        return result;
    }

    /**
     * Draws the app's icon into a 96x96 ARGB bitmap and returns it PNG-encoded; the quality
     * argument has no effect for PNG. An unknown package name returns null.
     */
    public static byte[] getAppIconPng(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            android.graphics.drawable.Drawable d = pm.getApplicationIcon(packageName);
            // Fixed 96px icon size
            final int size = 96;
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
            d.setBounds(0, 0, size, size);
            d.draw(canvas);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, bos);
            return bos.toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
