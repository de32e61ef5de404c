/*
 * Handles the app's own network action and boot completion on a background thread, using goAsync
 * so the broadcast stays open until the work ends. The network action runs the roaming check with
 * no country, and boot completion calls watchNetwork.
 */
package com.melravex.vpnapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalCampaignReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalCampaigns";

    public static final String ACTION_NETWORK = "com.melravex.vpnapp.LOCAL_CAMPAIGN_NETWORK";

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // Intents with no action are dropped before goAsync, so no thread is started for them.
        if (action == null) return;
        Context app = context.getApplicationContext();
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                handle(app, action, intent);
            } catch (Exception e) {
                Log.w(TAG, "receiver failed for " + action, e);
            } finally {
                pending.finish();
            }
        }, "local-campaigns").start();
    }

    private static void handle(Context context, String action, Intent intent) {
        // Any other action matches no case and is ignored without a log.
        switch (action) {
            case ACTION_NETWORK:
                LocalCampaigns.checkRoaming(context, null);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                LocalCampaigns.watchNetwork(context);
                break;
        }
    }
}
