package com.melravex.vpnapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import libXray.LibXray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceWrapperTest {
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    static ServiceController<VpnServiceWrapper> connect(String config, String context) throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        ServiceController<VpnServiceWrapper> service = Robolectric.buildService(VpnServiceWrapper.class,
                new Intent("START_VPN").putExtra("config", config).putExtra("closeContext", context));
        service.create().startCommand(0, 1);
        await(() -> VpnServiceWrapper.Companion.isRunning());
        return service;
    }

    @Test
    public void connectsWithCloseContextAndStops() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<VpnServiceWrapper> service = connect(read("samples/reality.json"), read("samples/reality.context.json"));
        await(() -> "Connected".equals(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1).extras.getCharSequence("android.text").toString()));
        assertTrue(LibXray.running());
        assertTrue(new File(app.getFilesDir(), "vpn/tunnel.active").exists());
        service.withIntent(new Intent("STOP_VPN")).startCommand(0, 2);
        await(() -> !VpnServiceWrapper.Companion.isRunning());
        assertFalse(LibXray.running());
        try (VpnCloseStore store = new VpnCloseStore(app)) {
            assertEquals(1, store.requested().size());
        }
    }
}
