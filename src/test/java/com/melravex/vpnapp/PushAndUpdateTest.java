/*
 * Robolectric tests for push handling and Play updates. RaccoonFirebaseMessagingService is created
 * before each test, and NativeSide records what reaches the native side. Push tests check native
 * calls, the journal and notifications, with and without a QtActivityExtension up. The update test
 * walks FakeAppUpdateManager through a flexible download and expects the next resume to complete
 * it.
 */
package com.melravex.vpnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The app package is instrumented so the NativeSide shadows can replace the app's own native
 * methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.melravex.vpnapp", shadows = {NativeSide.Activity.class, NativeSide.Bridge.class})
public class PushAndUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RaccoonFirebaseMessagingService service;

    @Before
    public void start() {
        // The recorded calls are static, so they are cleared to keep tests independent.
        NativeSide.calls.clear();
        service = Robolectric.buildService(RaccoonFirebaseMessagingService.class).create().get();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    // Takes alternating key, value arguments; an odd count runs past the array and throws.
    private static RemoteMessage push(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
        return builder.build();
    }

    @Test
    public void pushBeforeTheAppIsUpIsJournaledAndItsTapReachesTheNativeSide() throws Exception {
        // With no activity up the bridge is not ready, so the token and the push must not reach
        // native code. The push still has to be journaled and shown.
        service.onNewToken("t1");
        service.onMessageReceived(push("title", "Hi", "body", "There"));
        assertTrue(NativeSide.calls.isEmpty());
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "campaigns.journal").toPath()))
                .contains("\"event\":\"push_received\""));
        Notification n = notifications().get(0);
        assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Starting the activity from the tap intent is expected to pass exactly one "opened" call
        // carrying the push data, including its title.
        ActivityController<QtActivityExtension> activity = Robolectric.buildActivity(QtActivityExtension.class, tap).setup();
        assertEquals(1, NativeSide.calls.size());
        assertTrue(NativeSide.calls.get(0).startsWith("opened:{"));
        assertTrue(NativeSide.calls.get(0).contains("\"title\":\"Hi\""));
        activity.pause().stop().destroy();
    }

    @Test
    public void withTheAppUpTokenAndPushReachTheNativeSideAndAPushWithoutBodyIsDropped() {
        // With the activity up the bridge is ready, so token and push go straight to native code.
        ActivityController<QtActivityExtension> activity = Robolectric.buildActivity(QtActivityExtension.class).setup();
        service.onNewToken("t2");
        // A push without a body is expected to be dropped: no notification and no native call.
        service.onMessageReceived(push("title", "Hi"));
        assertTrue(notifications().isEmpty());
        service.onMessageReceived(push("title", "Hi", "body", "There"));
        // Expected calls: the token first, then the complete push, whose payload gains a
        // received_at_ms field.
        assertEquals(2, NativeSide.calls.size());
        assertEquals("token:t2", NativeSide.calls.get(0));
        assertTrue(NativeSide.calls.get(1).contains("\"received_at_ms\""));
        assertEquals(1, notifications().size());
        activity.pause().stop().destroy();
    }

    @Test
    public void resumeCompletesADownloadedUpdate() {
        FakeAppUpdateManager fake = new FakeAppUpdateManager(app);
        // Placed before the activity starts so PlayUpdate.onResume uses the fake.
        PlayUpdate.manager = fake;
        fake.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        ActivityController<QtActivityExtension> controller = Robolectric.buildActivity(QtActivityExtension.class).setup();
        QtActivityExtension activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        AppUpdateInfo info = fake.getAppUpdateInfo().getResult();
        // These steps take the fake through acceptance and download to the downloaded state; the
        // install splash is not shown yet.
        fake.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, 0);
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes();
        assertFalse(fake.isInstallSplashScreenVisible());
        // The resume triggers PlayUpdate.onResume, which sees the finished download and calls
        // completeUpdate, making the fake show its install splash.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fake.isInstallSplashScreenVisible());
        controller.pause().stop().destroy();
        // Cleared so the next onResume in another test creates a manager of its own.
        PlayUpdate.manager = null;
    }
}
