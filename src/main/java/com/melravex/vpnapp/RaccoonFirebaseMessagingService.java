/*
 * Receives FCM token refreshes and messages, and a new token goes straight to the bridge. For a
 * message, the title and body are read from the data map, with the notification part as a
 * fallback, and a message missing either is dropped. If the bridge is ready, it gets the data plus
 * an arrival timestamp. Otherwise the untimestamped data JSON is written to the journal as
 * push_received. Either way, a tray notification is then shown carrying the untimestamped data
 * JSON.
 */
package com.melravex.vpnapp;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Приём FCM. Новый токен передаётся в {@link FirebaseMessagingBridge}.
 * Пуш с заголовком и текстом отдаётся в {@link FirebaseMessagingBridge}, если тот
 * готов, иначе пишется в журнал кампаний {@link LocalCampaigns}; затем
 * показывается уведомление в шторке.
 */
public class RaccoonFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FcmService";

    public static final String EXTRA_PUSH_PAYLOAD = "com.melravex.vpnapp.push_payload";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "onNewToken");
        // A null token is forwarded as an empty string, so the bridge never receives null.
        FirebaseMessagingBridge.deliverToken(token == null ? "" : token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body  = data.get("body");

        // Если в /data нет title/body, берём их из notification-части сообщения.
        if (message.getNotification() != null) {
            if (title == null) title = message.getNotification().getTitle();
            if (body  == null) body  = message.getNotification().getBody();
        }

        if (title == null || body == null) {
            Log.w(TAG, "push without title/body, ignored");
            return;
        }

        // Serialized here without received_at_ms, and this is the form that is journaled and
        // attached to the notification.
        String payloadJson = new JSONObject(data).toString();

        if (FirebaseMessagingBridge.ready()) {
            FirebaseMessagingBridge.deliverPushReceived(withArrival(data));
        } else {
            LocalCampaigns.journal(this, "push_received", payloadJson);
        }
        showNotification(title, body, payloadJson);
    }

    /// Копия /data плюс время прихода на устройство (received_at_ms).
    private static String withArrival(Map<String, String> data) {
        // A separate JSONObject is built so the stamp never reaches the map or payloadJson. If put
        // fails, the copy is returned unstamped.
        JSONObject copy = new JSONObject(data);
        try {
            copy.put("received_at_ms", System.currentTimeMillis());
        } catch (JSONException e) {
            Log.w(TAG, "arrival time not stamped", e);
        }
        return copy.toString();
    }

    private void showNotification(String title, String body, String payloadJson) {
        LocalCampaigns.showCampaignNotification(this, title, body, payloadJson);
    }
}
