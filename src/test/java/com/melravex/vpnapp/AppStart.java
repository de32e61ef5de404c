/*
 * Runs the app's start path as a printing harness with no assertions. It builds
 * QtActivityExtension and feeds the VPN consent result back. It then starts VpnServiceWrapper and
 * polls the main looper until the service connects or stops itself. Notification 1, the files
 * under vpn/ and the captured TUN settings are printed, then a STOP_VPN command is sent and the
 * state is printed again.
 */
package com.melravex.vpnapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import tun.ShadowVpnBuilder;

/**
 * The start: Robolectric as the app's host. Launches the launcher activity, answers the VPN consent
 * as the user would, starts VpnServiceWrapper with START_VPN from -Dstart.config and
 * -Dstart.context, prints what the app logged, its notification and its vpn/ files, then stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * At most 500 rounds of idling the main looper and sleeping 10 ms, about five seconds. The
     * final state is returned, but callers ignore it, so a timeout just lets the run go on.
     */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    /**
     * listFiles returns null while filesDir/vpn does not exist; that case prints no files.
     */
    private void report(String when) throws Exception {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        System.out.println("== " + when + ": running=" + VpnServiceWrapper.Companion.isRunning() + ", notification: "
                + (n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        File[] files = new File(app.getFilesDir(), "vpn").listFiles();
        for (File file : files == null ? new File[0] : files) {
            System.out.println("   vpn/" + file.getName() + ": " + new String(Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // The defaults are samples/direct.json relative to the working directory and no close
        // context; an empty start.context sends an empty closeContext extra.
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("start.config", "samples/direct.json"))));
        String contextPath = System.getProperty("start.context", "");
        String context = contextPath.isEmpty() ? "" : new String(Files.readAllBytes(Paths.get(contextPath)));

        QtActivityExtension activity = Robolectric.buildActivity(QtActivityExtension.class).setup().get();
        // Cleared so the consent printed below reflects only this round.
        QtActivityExtension.resetPermissionResult();
        // A non-null prepare result makes VpnService.prepare return an intent, as when consent is
        // still needed. Setting it back to null afterwards makes later prepare calls report
        // consent as given.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        activity.startActivityForResult(VpnService.prepare(activity), 1001);
        ShadowActivity shadow = shadowOf(activity);
        // Returning RESULT_OK for the consent intent runs the activity's result handling for
        // request code 1001, as a user's approval would.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        if (QtActivityExtension.getLastPermissionResult()) ShadowVpnService.setPrepareResult(null);
        System.out.println("== VPN consent granted: " + QtActivityExtension.getLastPermissionResult());

        ServiceController<VpnServiceWrapper> service = Robolectric.buildService(VpnServiceWrapper.class,
                new Intent("START_VPN").putExtra("config", config).putExtra("closeContext", context));
        // startId 1 here and 2 for STOP_VPN, so the two commands are told apart.
        service.create().startCommand(0, 1);
        // Stops waiting when the service stops itself or notification 1 reads "Connected".
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf() || "Connected".equals(String.valueOf(
                shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT))));
        report("after START_VPN");
        // Null when the service never established a tunnel, in which case no TUN line is printed.
        ShadowVpnBuilder tun = ShadowVpnBuilder.established;
        if (tun != null) {
            System.out.println("   TUN: session=" + tun.session + " mtu=" + tun.mtu + " addresses=" + tun.addresses + " dns="
                    + tun.dnsServers + " routes=" + tun.routes + " excluded=" + tun.excludedRoutes);
        }

        service.withIntent(new Intent("STOP_VPN")).startCommand(0, 2);
        waitFor(() -> !VpnServiceWrapper.Companion.isRunning() && shadowOf(service.get()).isStoppedBySelf());
        report("after STOP_VPN");
    }
}
