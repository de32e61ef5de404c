/*
 * Runs developer commands received as broadcast extras against LocalCampaigns on a worker thread,
 * but only when LocalCampaigns.debuggable reports a debuggable build. onReceive hands the work to
 * a thread, and debug reads the "cmd" extra and switches to one LocalCampaigns call or a short
 * sequence of calls.
 */
package com.melravex.vpnapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LocalCampaignDebugReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalCampaigns";

    @Override public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        // goAsync keeps the broadcast pending after onReceive returns; the finally block must call
        // finish on every path, including failures, or the broadcast is never completed.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                debug(app, intent);
            } catch (Exception e) {
                Log.w(TAG, "debug command failed", e);
            } finally {
                pending.finish();
            }
        }, "local-campaigns-debug").start();
    }

    private static void debug(Context context, Intent intent) {
        // The build check comes before any extra is read, so on other builds every command is
        // dropped with one warning.
        if (!LocalCampaigns.debuggable(context)) {
            Log.w(TAG, "debug command ignored: not a debuggable build");
            return;
        }
        String cmd = intent.getStringExtra("cmd");
        String scenario = intent.getStringExtra("scenario");
        Log.i(TAG, "debug command: " + cmd);
        // A missing "cmd" extra is still logged, as "null", and then does nothing.
        if (cmd == null) return;
        switch (cmd) {
            case "fire": {
                // Fixed sample variables for the fire command, posted with the "scenario" extra or
                // "DEV-PUSH-11" when that extra is absent.
                Map<String, String> vars = new HashMap<>();
                vars.put("count", "123");
                vars.put("country", "Germany");
                vars.put("sessions", "5");
                vars.put("hours", "3.5");
                vars.put("blocked", "42");
                String sc = scenario != null ? scenario : "DEV-PUSH-11";
                // The second argument carries the current time, so repeated fires pass different
                // values.
                LocalCampaigns.post(context, sc, "debug:" + System.currentTimeMillis(), vars, true);
                break;
            }
            case "dump":
                Log.i(TAG, LocalCampaigns.debugDump(context));
                break;
            case "reset":
                LocalCampaigns.debugReset(context);
                break;
            case "week":
                LocalCampaigns.debugAgeWeek(context);
                LocalCampaigns.checkWeekly(context);
                break;
            case "blocked":
                long count;
                // Missing or malformed "count" falls back to 150
                try { count = Long.parseLong(intent.getStringExtra("count")); }
                catch (Exception e) { count = 150L; }
                // For example, no "count" extra or "abc" gives 150, while "300" gives 300; the
                // second argument is always 0.
                LocalCampaigns.onTunnelTick(context, count, 0L);
                LocalCampaigns.checkBlocked(context);
                break;
            case "roam":
                // The "country" extra is passed as-is and may be null.
                LocalCampaigns.checkRoaming(context, intent.getStringExtra("country"));
                break;
            case "ip":
                LocalCampaigns.checkIpExposed(context, "debug:" + System.currentTimeMillis(), null);
                break;
            default:
                Log.w(TAG, "unknown debug command " + cmd);
        }
    }
}
