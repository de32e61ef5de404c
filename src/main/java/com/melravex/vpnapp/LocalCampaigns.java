/*
 * Local notification campaigns: a scenario catalog (res/raw/campaigns.json) of title and body
 * templates, and counters kept in the app's preferences that decide when each one is posted.
 * Each id is posted once unless force is given. A journal file keeps events for the native side.
 */
package com.melravex.vpnapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;
import android.util.Log;
import androidx.core.app.NotificationCompat;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONObject;

/**
 * Posts local notifications built from scenario templates in a raw JSON resource, and keeps
 * counters in the "local_campaigns" preferences that decide when the weekly, blocked and roaming
 * scenarios fire. onSessionStarted and onTunnelTick only add to the counters. checkWeekly,
 * checkBlocked and checkRoaming read the counters, reset the ones they report and hand the values
 * to post as template variables. post marks the id in the same preferences, appends a
 * campaign_posted line to the journal, then shows a notification whose tap carries the scenario
 * and id back to QtActivityExtension. The synchronized methods share the class lock, so their
 * read-then-write counter updates do not interleave.
 */
public final class LocalCampaigns {
    private static final String TAG = "LocalCampaigns";
    private static final String PREFS = "local_campaigns";
    private static final String CHANNEL_ID = "campaigns";
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; checkWeekly posts once at least this long has
     * passed since last_weekly_ms, and debugAgeWeek moves that stamp back by exactly this much.
     */
    static final long WEEK_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * checkBlocked stays silent while blocked_since_notice is 99 or less and posts from 100 on.
     */
    static final long BLOCKED_THRESHOLD = 100;

    private LocalCampaigns() {}

    /**
     * Every key lives in this one file: "posted:<id>", sessions, blocked, blocked_since_notice,
     * tunnel_ms, last_weekly_ms and last_country.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * True only when the running app's ApplicationInfo carries FLAG_DEBUGGABLE.
     */
    public static boolean debuggable(Context ctx) {
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Fills the scenario's templates and shows them; false when the id was posted before. */
    public static synchronized boolean post(Context ctx, String scenario, String id, Map<String, String> vars, boolean force) {
        SharedPreferences p = prefs(ctx);
        // With force false, an id that is already marked returns before the resource is read. With
        // force true the check is skipped and the id is marked again.
        if (!force && p.getBoolean("posted:" + id, false)) return false;
        // The whole catalog is read and parsed on every call; try-with-resources closes the stream
        // on every path.
        try (InputStream in = ctx.getResources().openRawResource(R.raw.campaigns)) {
            // optJSONObject yields null both for a missing scenario and for an entry that is not
            // an object.
            JSONObject entry = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).optJSONObject(scenario);
            if (entry == null) {
                Log.w(TAG, "unknown scenario " + scenario);
                return false;
            }
            // getString throws when title or body is missing; the catch below returns false.
            String title = fill(entry.getString("title"), vars);
            String body = fill(entry.getString("body"), vars);
            // The mark is written only after both templates are filled, so a missing template
            // leaves the id unmarked and a later call can try again.
            p.edit().putBoolean("posted:" + id, true).apply();
            // For example {"scenario":"blocked","id":"blocked:123"}. The same string is journaled,
            // sent as the tap extra and hashed into the notification id.
            String payload = new JSONObject().put("scenario", scenario).put("id", id).toString();
            journal(ctx, "campaign_posted", payload);
            showCampaignNotification(ctx, title, body, payload);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "scenario " + scenario + " not posted", e);
            return false;
        }
    }

    /**
     * Plain text replacement of each "{key}". For example, "{count} threats" with count=100 gives
     * "100 threats". Placeholders with no matching var stay as written, and a null value makes
     * replace throw, which post turns into false.
     */
    private static String fill(String template, Map<String, String> vars) {
        for (Map.Entry<String, String> var : vars.entrySet()) {
            template = template.replace("{" + var.getKey() + "}", var.getValue());
        }
        return template;
    }

    /**
     * Turns all stored keys into one JSON object; with no keys stored the result is "{}".
     */
    public static String debugDump(Context ctx) {
        return new JSONObject(prefs(ctx).getAll()).toString();
    }

    /**
     * Clearing also drops the posted marks, so ids that were shown before can be posted again.
     */
    public static void debugReset(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }

    /**
     * When no stamp exists yet, now is used as the default. Either way the stored stamp ends up
     * one week in the past, so the next checkWeekly posts.
     */
    public static void debugAgeWeek(Context ctx) {
        SharedPreferences p = prefs(ctx);
        long last = p.getLong("last_weekly_ms", System.currentTimeMillis());
        p.edit().putLong("last_weekly_ms", last - WEEK_MS).apply();
    }

    public static synchronized void onSessionStarted(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // apply() updates the in-memory values at once, so the next read sees this increment even
        // before the write reaches disk.
        p.edit().putLong("sessions", p.getLong("sessions", 0) + 1).apply();
    }

    /**
     * Negative inputs count as zero. blocked feeds two counters that are reset separately: the
     * weekly total by checkWeekly and blocked_since_notice by checkBlocked.
     */
    public static synchronized void onTunnelTick(Context ctx, long blocked, long ms) {
        SharedPreferences p = prefs(ctx);
        p.edit()
                .putLong("blocked", p.getLong("blocked", 0) + Math.max(0, blocked))
                .putLong("blocked_since_notice", p.getLong("blocked_since_notice", 0) + Math.max(0, blocked))
                .putLong("tunnel_ms", p.getLong("tunnel_ms", 0) + Math.max(0, ms))
                .apply();
    }

    public static synchronized void checkWeekly(Context ctx) {
        SharedPreferences p = prefs(ctx);
        long now = System.currentTimeMillis();
        // The first call only starts the first week; nothing is posted.
        if (!p.contains("last_weekly_ms")) {
            p.edit().putLong("last_weekly_ms", now).apply();
            return;
        }
        long last = p.getLong("last_weekly_ms", now);
        // For example, with a stamp six days old this returns without changes.
        if (now - last < WEEK_MS) return;
        Map<String, String> vars = new HashMap<>();
        vars.put("sessions", String.valueOf(p.getLong("sessions", 0)));
        // Milliseconds to hours with one decimal, using Locale.US so the separator is a point:
        // 5,400,000 / 3,600,000 gives "1.5".
        vars.put("hours", String.format(Locale.US, "%.1f", p.getLong("tunnel_ms", 0) / 3_600_000.0));
        vars.put("blocked", String.valueOf(p.getLong("blocked", 0)));
        // The stamp moves and the counters are zeroed before post runs, whatever post returns.
        // blocked_since_notice is not touched here.
        p.edit().putLong("last_weekly_ms", now).putLong("sessions", 0).putLong("tunnel_ms", 0).putLong("blocked", 0).apply();
        // The timestamp makes each weekly id new, so the posted-once check never blocks a later
        // week.
        post(ctx, "weekly", "weekly:" + now, vars, false);
    }

    public static synchronized void checkBlocked(Context ctx) {
        SharedPreferences p = prefs(ctx);
        long count = p.getLong("blocked_since_notice", 0);
        if (count < BLOCKED_THRESHOLD) return;
        // The counter restarts before posting. The notice reports the full count, so 130
        // accumulated shows "130".
        p.edit().putLong("blocked_since_notice", 0).apply();
        Map<String, String> vars = new HashMap<>();
        vars.put("count", String.valueOf(count));
        post(ctx, "blocked", "blocked:" + System.currentTimeMillis(), vars, false);
    }

    public static synchronized void checkRoaming(Context ctx, String country) {
        if (country == null) {
            // With no caller-supplied country, the current network's country ISO is used.
            TelephonyManager telephony = ctx.getSystemService(TelephonyManager.class);
            country = telephony != null ? telephony.getNetworkCountryIso() : null;
        }
        // A missing or empty country leaves last_country as it was.
        if (country == null || country.isEmpty()) return;
        SharedPreferences p = prefs(ctx);
        String last = p.getString("last_country", null);
        // Stored before the comparison, so the very first observation only records the country.
        p.edit().putString("last_country", country).apply();
        // The comparison ignores case, so "DE" after "de" is no change. "fr" after "de" posts with
        // country=fr.
        if (last == null || last.equalsIgnoreCase(country)) return;
        Map<String, String> vars = new HashMap<>();
        vars.put("country", country);
        // The timestamp makes every change its own id, so moving back and forth posts each time.
        post(ctx, "roaming", "roaming:" + country + ":" + System.currentTimeMillis(), vars, false);
    }

    /**
     * The callback runs after post whether or not anything was shown, so a repeated id still runs
     * it.
     */
    public static void checkIpExposed(Context ctx, String id, Runnable callback) {
        post(ctx, "DEV-PUSH-11", id, new HashMap<>(), false);
        if (callback != null) callback.run();
    }

    /**
     * Registers for every network matching a default NetworkRequest. Changes arrive as
     * ACTION_NETWORK broadcasts to LocalCampaignReceiver and no callback object is kept here.
     */
    public static void watchNetwork(Context ctx) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        Intent intent = new Intent(ctx, LocalCampaignReceiver.class).setAction(LocalCampaignReceiver.ACTION_NETWORK);
        PendingIntent pending = PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), pending);
    }

    /**
     * Appends one JSON object per line to filesDir/campaigns.journal. payloadJson is stored as a
     * string field, not as a nested object, and write failures are only logged.
     */
    public static synchronized void journal(Context ctx, String event, String payloadJson) {
        try (FileWriter out = new FileWriter(new File(ctx.getFilesDir(), "campaigns.journal"), true)) {
            out.write(new JSONObject().put("event", event).put("at_ms", System.currentTimeMillis())
                    .put("payload", payloadJson).toString() + "\n");
        } catch (Exception e) {
            Log.w(TAG, "journal write failed", e);
        }
    }

    public static void showCampaignNotification(Context ctx, String title, String body, String payloadJson) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // The channel is created on every call; creating it again with the same id leaves the
        // existing channel in place.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "MelraVex VPN", NotificationManager.IMPORTANCE_DEFAULT));
        // The payload hash is both the notification id and the PendingIntent request code. The
        // same payload replaces its earlier notification, while different payloads normally get
        // separate notifications and tap intents.
        int id = payloadJson.hashCode();
        // SINGLE_TOP sends the payload to an already visible QtActivityExtension as a new intent
        // instead of stacking another one.
        Intent open = new Intent(ctx, QtActivityExtension.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(RaccoonFirebaseMessagingService.EXTRA_PUSH_PAYLOAD, payloadJson);
        // FLAG_UPDATE_CURRENT writes this payload into an existing PendingIntent with the same
        // request code.
        PendingIntent tap = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.vpn_raccoon_icon)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build());
    }
}
