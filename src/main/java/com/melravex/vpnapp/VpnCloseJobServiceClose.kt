/*
 * Sends each requested close over a non-VPN uplink, validated networks first, and drops the
 * context from VpnCloseStore once VpnCloseAck accepts the peer's reply. Returns true when no
 * requested context is left.
 */
package com.melravex.vpnapp

import android.net.ConnectivityManager
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket

internal suspend fun VpnCloseJobService.closeOutOfBand(
    params: android.app.job.JobParameters,
    onSocket: (Socket) -> Unit
): Boolean {
    // The uplink is picked once for the whole run; without a ConnectivityManager the socket stays
    // unbound.
    val uplink = getSystemService(ConnectivityManager::class.java)?.let { cm ->
        cm.allNetworks.filter(UplinkFilter(cm)).sortedWith(CapabilityDescComparator(cm)).firstOrNull()
    }
    VpnCloseStore(this).use { store ->
        for ((uuid, context) in store.requested()) {
            val host = context.getString("host")
            try {
                val socket = Socket()
                onSocket(socket)
                socket.use {
                    uplink?.bindSocket(it)
                    it.connect(InetSocketAddress(host, VpnCloseHttp.PORT), 10_000)
                    it.soTimeout = 10_000
                    val protocol = context.optInt("protocol", 0)
                    val requestBody = context.optString("requestBody")
                    val ackKey = context.optString("ackKey")
                    val body = VpnCloseHttp.closeBody(uuid, context.optString("publicKey"), protocol, requestBody, ackKey)
                    it.getOutputStream().write(VpnCloseHttp.request(host, body))
                    val reply = VpnCloseHttp.readReply(it.getInputStream())
                    if (reply.status == 200 &&
                        VpnCloseAck.accepted(context.optBoolean("legacyPeer"), reply.body, uuid, protocol, requestBody, ackKey)) {
                        store.forget(uuid)
                    }
                }
            } catch (e: Exception) {
                Log.w("VpnCloseJobService", "close of a session failed; it is retried", e)
            }
        }
        return store.requested().isEmpty()
    }
}
