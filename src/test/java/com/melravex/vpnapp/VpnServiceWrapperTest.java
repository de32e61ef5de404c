/*
 * Robolectric tests of the VPN service wrapper. Each test connects with a sample config and
 * optional close context, then sends more intents and watches LibXray, the tunnel builder shadow,
 * notifications and files under filesDir/vpn. Work finishes on other threads, so the tests poll
 * with await while idling the main looper. Teardown stops any session a test left running, and a
 * test that stopped its own session sets service to null to skip that.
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
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import libXray.LibXray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import tun.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceWrapperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<VpnServiceWrapper> service;

    /**
     * Polls every 10 ms, up to seconds × 100 times, idling the main looper between polls so that
     * posted work runs. For example, 5 seconds gives at most 500 polls. The final assert fails the
     * test on timeout.
     */
    static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        await(done, 5);
    }

    static String read(String path) throws Exception {
        // Paths are relative to the test working directory. Bytes are decoded with the default
        // charset.
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    Notification notification() {
        // Notification id 1 is the session notification whose text the tests follow.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    String notificationText() {
        Notification n = notification();
        return n == null ? null : n.extras.getCharSequence("android.text").toString();
    }

    /** Consent granted as after request 1001 answered OK, then START_VPN as the app sends it. */
    ServiceController<VpnServiceWrapper> connect(String config, String context) throws Exception {
        // A null prepare result means consent is already given, so START_VPN may proceed. connect
        // returns once the notification reads "Connected".
        ShadowVpnService.setPrepareResult(null);
        service = Robolectric.buildService(VpnServiceWrapper.class,
                new Intent("START_VPN").putExtra("config", config).putExtra("closeContext", context));
        service.create().startCommand(0, 1);
        await(() -> "Connected".equals(notificationText()));
        return service;
    }

    void send(Intent intent, int startId) {
        // Reuses the same controller, so every intent goes to the one service instance with the
        // given start id.
        service.withIntent(intent).startCommand(0, startId);
    }

    @After
    public void stop() throws Exception {
        if (service != null) {
            send(new Intent("STOP_VPN"), 99);
            // Teardown waits until both the wrapper and the engine have stopped, so the next test
            // starts clean.
            await(() -> !VpnServiceWrapper.Companion.isRunning() && !LibXray.running());
        }
    }

    @Test
    public void connectsWithCloseContextAndStops() throws Exception {
        connect(read("samples/reality.json"), read("samples/reality.context.json"));
        assertTrue(LibXray.running());
        // tunnel.active exists only while the tunnel is up. Stopping removes it and leaves one
        // close request stored for the context.
        assertTrue(new File(app.getFilesDir(), "vpn/tunnel.active").exists());
        assertEquals("MelraVex VPN", ShadowVpnBuilder.established.session);
        assertTrue(LibXray.config().contains("pk-sample"));
        send(new Intent("STOP_VPN"), 2);
        await(() -> !VpnServiceWrapper.Companion.isRunning());
        assertFalse(LibXray.running());
        assertFalse(new File(app.getFilesDir(), "vpn/tunnel.active").exists());
        try (VpnCloseStore store = new VpnCloseStore(app)) {
            assertEquals(1, store.requested().size());
        }
        service = null;
    }

    @Test
    public void directConfigRunsWithoutContextAndExcludesLan() throws Exception {
        connect(read("samples/direct.json"), "");
        assertTrue(ShadowVpnBuilder.established.excludedRoutes.contains("192.168.0.0/16"));
        assertEquals("[0.0.0.0/0]", ShadowVpnBuilder.established.routes.toString());
    }

    @Test
    public void missingConsentOrBadContextRefusesTheStart() throws Exception {
        // Without consent the service stops itself and never starts the engine.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.SETUP_VPN"));
        service = Robolectric.buildService(VpnServiceWrapper.class,
                new Intent("START_VPN").putExtra("config", read("samples/direct.json")));
        service.create().startCommand(0, 1);
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertFalse(LibXray.running());

        ShadowVpnService.setPrepareResult(null);
        String wrongHost = read("samples/reality.context.json").replace("127.0.0.1", "localhost");
        send(new Intent("START_VPN").putExtra("config", read("samples/reality.json"))
                .putExtra("closeContext", wrongHost), 2);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VpnServiceWrapper.Companion.isRunning());
        service = null;
    }

    @Test
    public void notificationDisconnectStopsOnlyItsOwnSession() throws Exception {
        connect(read("samples/direct.json"), "");
        Intent disconnect = shadowOf(notification().actions[0].actionIntent).getSavedIntent();
        // The disconnect action carries its session's generation. A copy with another generation
        // is ignored, and only the original stops the session.
        send(new Intent(disconnect).putExtra("generation", "older session"), 2);
        Thread.sleep(300);
        assertTrue(VpnServiceWrapper.Companion.isRunning());
        send(disconnect, 3);
        await(() -> !VpnServiceWrapper.Companion.isRunning());
        assertFalse(LibXray.running());
        service = null;
    }

    @Test
    public void reconfigureRestartsTheEngineWithTheNewRouting() throws Exception {
        String config = read("samples/reality.json");
        connect(config, read("samples/reality.context.json"));
        String routed = new JSONObject(config).put("routing", new JSONObject().put("domainStrategy", "AsIs")).toString();
        // Changing only routing restarts the engine with the new config. Changing the transport
        // key is refused and the old config stays.
        send(new Intent("RECONFIGURE_VPN").putExtra("config", routed), 2);
        await(() -> LibXray.config().contains("AsIs"));
        assertTrue(LibXray.running());
        // A new transport is refused and the running session keeps its config.
        send(new Intent("RECONFIGURE_VPN").putExtra("config", routed.replace("pk-sample", "other")), 3);
        Thread.sleep(300);
        assertTrue(LibXray.config().contains("pk-sample"));
    }

    @Test
    public void keepaliveGivesUpOnADeadTunnelAndWarnsOfTheExposedIp() throws Exception {
        // The direct path answers TCP on this machine, while HTTPS through the tunnel gets no reply.
        java.util.List<String> hosts = VpnServiceWrapper.Companion.getProbeHosts$vpnapp_android();
        int port = VpnServiceWrapper.Companion.getProbePort$vpnapp_android();
        try (java.net.ServerSocket direct = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            // The probe settings are static, so the finally block restores them. A local listener
            // makes the direct TCP probe succeed while the tunnel probe gets no reply.
            VpnServiceWrapper.Companion.setProbeHosts$vpnapp_android(java.util.List.of("127.0.0.1"));
            VpnServiceWrapper.Companion.setProbePort$vpnapp_android(direct.getLocalPort());
            android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
            android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            connect(read("samples/direct.json"), "");
            // Giving up takes a while, so the wait allows 150 seconds. The wrapper then posts the
            // lost-connection notice as id 2 and an exposed-IP warning.
            await(() -> !VpnServiceWrapper.Companion.isRunning(), 150);
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            await(() -> shadowOf(manager).getNotification(2) != null);
            assertEquals("Connection lost. The VPN was turned off.",
                    shadowOf(manager).getNotification(2).extras.getCharSequence("android.text").toString());
            assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n ->
                    "Your IP may be exposed".equals(String.valueOf(n.extras.getCharSequence("android.title")))));
        } finally {
            VpnServiceWrapper.Companion.setProbeHosts$vpnapp_android(hosts);
            VpnServiceWrapper.Companion.setProbePort$vpnapp_android(port);
        }
        service = null;
    }

    @Test
    public void statsTickBanksTotalsAndDumpsHeapOnRequest() throws Exception {
        connect(read("samples/direct.json"), "");
        // These counters feed the stats tick. Creating heap.request asks for a heap dump. The tick
        // writes heap.pprof and deletes the request file.
        LibXray.blocked = 12;
        LibXray.connections = 3;
        File vpn = new File(app.getFilesDir(), "vpn");
        assertTrue(new File(vpn, "heap.request").createNewFile());
        await(() -> new File(vpn, "tunnel.stats").exists(), 15);
        assertTrue(new File(vpn, "heap.pprof").exists());
        assertFalse(new File(vpn, "heap.request").exists());
        // The tick banks the counters into filter.totals, and the debug dump reports them too.
        JSONObject totals = new JSONObject(read(new File(vpn, "filter.totals").getPath()));
        assertEquals(12, totals.getLong("blocked"));
        assertEquals(3, totals.getLong("connections"));
        assertTrue(LocalCampaigns.debugDump(app).contains("\"blocked\":12"));
    }
}
