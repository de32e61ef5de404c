/*
 * Robolectric tests of the close job. A close request is stored and scheduled, the job runs
 * against a loopback peer that answers with a canned HTTP reply, and the tests check whether the
 * job finished or asked to be rescheduled and whether the stored context was dropped. Each test
 * uses the sample reality context, and requestClose must run before runJob so that the job has
 * something to send.
 */
package com.melravex.vpnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Bundle;
import android.os.PersistableBundle;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class VpnCloseJobServiceTest {
    /**
     * The uuid the ack must echo to count as final. The tests expect it to be the one in the
     * sample reality context.
     */
    private static final String UUID = "7d1f6a52-3c1e-4b8e-9a57-0f6a1b2c3d4e";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the job as JobScheduler would, against a peer on this machine that sends reply. */
    private ShadowJobService runJob(String reply, AtomicReference<String> received) throws Exception {
        try (ServerSocket peer = new ServerSocket(VpnCloseHttp.PORT, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[4096];
                    // Only the first read, up to 4096 bytes, is kept as the received request.
                    // Errors are swallowed, so a job that never connects leaves received empty.
                    received.set(new String(buffer, 0, in.read(buffer), StandardCharsets.UTF_8));
                    s.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                } catch (Exception ignored) {
                }
            });
            server.start();
            VpnCloseJobService job = Robolectric.buildService(VpnCloseJobService.class).create().get();
            // Job id 4242 with empty extras.
            JobParameters params = new JobParameters(null, null, 4242, new PersistableBundle(), new Bundle(),
                    null, 0, false, false, false, null, null, null);
            // true means the work goes on in the background. The test then polls up to 15 seconds
            // for jobFinished.
            assertTrue(job.onStartJob(params));
            ShadowJobService shadow = shadowOf(job);
            VpnServiceWrapperTest.await(shadow::getIsJobFinished, 15);
            server.join(1000);
            return shadow;
        }
    }

    private void requestClose() throws Exception {
        try (VpnCloseStore store = new VpnCloseStore(app)) {
            // remember stores the context and request marks it for closing. schedule then enqueues
            // one job, as the next test asserts.
            store.request(store.remember(VpnServiceWrapperTest.read("samples/reality.context.json")));
        }
        VpnCloseStore.Companion.schedule(app, false);
    }

    private static String http(String body) {
        // Content-Length uses the String length, which equals the byte count only because these
        // bodies are ASCII.
        return "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
    }

    @Test
    public void finalAckFromPeerDropsTheContext() throws Exception {
        requestClose();
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        AtomicReference<String> received = new AtomicReference<>();
        ShadowJobService job = runJob(http("{\"closeVersion\":1,\"uuid\":\"" + UUID + "\",\"closeStatus\":\"closed\"}"), received);
        assertFalse(job.getIsRescheduleNeeded());
        assertTrue(received.get().startsWith("POST / HTTP/1.1\r\nHost: 127.0.0.1:12345\r\n"));
        assertTrue(received.get().contains("\"vpn_command\":\"DISCONNECT_IOS\""));
        try (VpnCloseStore store = new VpnCloseStore(app)) {
            assertTrue(store.requested().isEmpty());
        }
    }

    private android.net.Network network(int id, int... capabilities) {
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.Network network = org.robolectric.shadows.ShadowNetwork.newInstance(id);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        // Shadow capabilities carry NOT_VPN by default. Removing it first lets each network get
        // exactly the capabilities passed in.
        shadowOf(caps).removeCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        for (int capability : capabilities) shadowOf(caps).addCapability(capability);
        shadowOf(cm).addNetwork(network, org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(cm).setNetworkCapabilities(network, caps);
        return network;
    }

    @Test
    public void closeGoesOverTheValidatedNonVpnUplink() throws Exception {
        int internet = android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
        int notVpn = android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN;
        int validated = android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).clearAllNetworks();
        // Each of the three networks lacks one thing except the uplink. The job must bind its
        // socket only to the network that has internet, not-VPN and validated.
        android.net.Network unvalidated = network(101, internet, notVpn);
        android.net.Network vpn = network(102, internet, validated);
        android.net.Network uplink = network(103, internet, notVpn, validated);
        requestClose();
        runJob(http("{\"closeVersion\":1,\"uuid\":\"" + UUID + "\",\"closeStatus\":\"closed\"}"), new AtomicReference<>());
        assertEquals(1, shadowOf(uplink).boundSocketCount());
        assertEquals(0, shadowOf(unvalidated).boundSocketCount() + shadowOf(vpn).boundSocketCount());
    }

    @Test
    public void wrongOrRefusedReplyKeepsTheContextForRetry() throws Exception {
        requestClose();
        // A mismatched uuid and a 503 reply both ask for a reschedule. The one stored context is
        // kept for the retry.
        ShadowJobService job = runJob(http("{\"closeVersion\":1,\"uuid\":\"other\",\"closeStatus\":\"closed\"}"),
                new AtomicReference<>());
        assertTrue(job.getIsRescheduleNeeded());
        job = runJob("HTTP/1.1 503 Busy\r\nContent-Length: 0\r\n\r\n", new AtomicReference<>());
        assertTrue(job.getIsRescheduleNeeded());
        try (VpnCloseStore store = new VpnCloseStore(app)) {
            assertEquals(1, store.requested().size());
        }
    }
}
