/*
 * Robolectric tests of LocalCampaigns. Most steps go through LocalCampaignDebugReceiver broadcasts
 * carrying a "cmd" extra, and some through LocalCampaignReceiver or direct calls. Results are read
 * from the shadow NotificationManager as "title|text" strings and from debugDump. Work done by the
 * receivers is awaited by polling with VpnServiceWrapperTest.await, while checks that nothing was
 * posted use a fixed 300 ms sleep.
 */
package com.melravex.vpnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalCampaignsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void debugBuild() {
        // Every test starts as a debuggable build; commandsAreRefusedInAReleaseBuild clears the
        // flag again.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Title and text are joined with "|", so an await can match either part or both.
     */
    private List<String> titles() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT))
                .collect(Collectors.toList());
    }

    /**
     * Addressed to the receiver by explicit component, with the command and at most one extra.
     */
    private void debug(String cmd, String key, String value) {
        Intent intent = new Intent().setComponent(new ComponentName(app, LocalCampaignDebugReceiver.class)).putExtra("cmd", cmd);
        if (key != null) intent.putExtra(key, value);
        app.sendBroadcast(intent);
    }

    private void awaitTitle(String text) throws InterruptedException {
        VpnServiceWrapperTest.await(() -> titles().stream().anyMatch(t -> t.contains(text)));
    }

    @Test
    public void fireFillsTheScenarioAndTheTapOpensTheAppWithItsPayload() throws Exception {
        debug("fire", "scenario", "roaming");
        awaitTitle("Welcome to Germany|Public networks abroad are risky: connect MelraVex VPN in Germany.");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(QtActivityExtension.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getStringExtra(RaccoonFirebaseMessagingService.EXTRA_PUSH_PAYLOAD).contains("\"scenario\":\"roaming\""));
    }

    @Test
    public void commandsAreRefusedInAReleaseBuild() throws Exception {
        // With the flag cleared, the fire command is expected to post nothing; absence can only be
        // checked after a fixed wait.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        debug("fire", null, null);
        Thread.sleep(300);
        assertTrue(titles().isEmpty());
    }

    @Test
    public void weekPostsTheSummaryOnceAWeekHasPassed() throws Exception {
        LocalCampaigns.onSessionStarted(app);
        // 5,400,000 ms is 1.5 hours and 7 threats. The first checkWeekly only stamps the week, so
        // the summary appears only after the week command ages the stamp.
        LocalCampaigns.onTunnelTick(app, 7, 5_400_000);
        LocalCampaigns.checkWeekly(app);
        debug("week", null, null);
        awaitTitle("1 sessions, 1.5 hours protected, 7 threats blocked.");
        debug("dump", null, null);
        debug("reset", null, null);
        // After reset the preferences are expected to be empty, which debugDump renders as "{}".
        VpnServiceWrapperTest.await(() -> LocalCampaigns.debugDump(app).equals("{}"));
    }

    @Test
    public void blockedPostsOnlyFromTheThreshold() throws Exception {
        // 99 is one short of the threshold of 100. Adding 1 more reaches 99 + 1 = 100, and the
        // notice reports that total.
        debug("blocked", "count", "99");
        Thread.sleep(300);
        assertTrue(titles().isEmpty());
        debug("blocked", "count", "1");
        awaitTitle("blocked 100 threats");
    }

    @Test
    public void networkChangePostsRoamingWhenTheCountryChanges() throws Exception {
        // The first broadcast only records "de", so nothing is shown. Switching to "fr" then
        // differs from the stored country and posts roaming.
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        app.sendBroadcast(new Intent(LocalCampaignReceiver.ACTION_NETWORK).setPackage(app.getPackageName()));
        VpnServiceWrapperTest.await(() -> LocalCampaigns.debugDump(app).contains("\"last_country\":\"de\""));
        assertTrue(titles().isEmpty());
        debug("roam", "country", "fr");
        awaitTitle("Welcome to fr");
    }

    @Test
    public void bootWatchesTheNetwork() throws Exception {
        // After boot, some registered network callback is expected to carry the ACTION_NETWORK
        // broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        VpnServiceWrapperTest.await(() -> shadowOf(app.getSystemService(android.net.ConnectivityManager.class))
                .getNetworkCallbackPendingIntents().stream().anyMatch(p -> LocalCampaignReceiver.ACTION_NETWORK
                        .equals(shadowOf(p).getSavedIntent().getAction())));
    }

    @Test
    public void ipExposedIsPostedOncePerId() throws Exception {
        debug("ip", null, null);
        awaitTitle("Your IP may be exposed");
        int[] ran = {0};
        // Both calls use id "11:1". The callback runs twice, but only the first call posts, so two
        // notifications exist in all: one from the ip command and one from here. A third post with
        // that id returns false.
        LocalCampaigns.checkIpExposed(app, "11:1", () -> ran[0]++);
        LocalCampaigns.checkIpExposed(app, "11:1", () -> ran[0]++);
        assertEquals(2, ran[0]);
        assertEquals(2, titles().size());
        assertFalse(LocalCampaigns.post(app, "DEV-PUSH-11", "11:1", new java.util.HashMap<>(), false));
    }
}
