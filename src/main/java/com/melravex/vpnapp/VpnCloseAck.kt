/*
 * Decides whether a peer's close reply counts as a final acknowledgement, and returns false rather
 * than throwing on any malformed input. accepted picks the path. Protocol 2, or any request body
 * or ack key, goes to secureAccepted, which needs a version 2 reply tied to the request by hash
 * and signed with HMAC-SHA256 under the ack key. Otherwise a version 1 reply must echo the uuid
 * with a final status.
 */
package com.melravex.vpnapp

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Validates the final JSON reply from the peer's close-control responder.
 */
internal object VpnCloseAck {
  private val finalStatuses = setOf("closed", "accepted", "absent")
  fun accepted(
      legacyPeer: Boolean,
      body: String,
      uuid: String,
      protocol: Int = 0,
      requestBody: String = "",
      ackKey: String = ""
  ): Boolean {
    // Protocol 0 with a non-empty request body still takes this path and fails, because
    // secureAccepted demands protocol exactly 2.
    if (protocol >= 2 || requestBody.isNotEmpty() || ackKey.isNotEmpty()) {
      return !legacyPeer && secureAccepted(body, protocol, requestBody, ackKey)
    }
    // Legacy peers skip parsing only on the plain path; on the signed path they are always
    // rejected.
    if (legacyPeer) return true
    return try {
      val ack = JSONObject(body)
      ack.opt("closeVersion") == 1 &&
          ack.optString("uuid") == uuid &&
          finalStatuses.contains(ack.optString("closeStatus"))
    } catch (_: Exception) {
      false
    }
  }

  private fun secureAccepted(
      body: String,
      protocol: Int,
      requestBody: String,
      ackKey: String
  ): Boolean {
    return try {
      require(protocol == 2 && VpnCloseHttp.validControl(protocol, requestBody, ackKey))
      val ack = JSONObject(body)
      val status = ack.optString("closeStatus")
      // Lowercase hex of the SHA-256 of the decoded request, 64 characters; the 0xff mask makes
      // byte -1 print as ff, not a signed value.
      val requestHash =
          MessageDigest.getInstance("SHA-256")
              .digest(Base64.getUrlDecoder().decode(requestBody))
              .joinToString("") { "%02x".format(it.toInt() and 0xff) }
      require(
          ack.opt("closeVersion") == 2 &&
              status in finalStatuses &&
              ack.optString("request") == requestHash)
      val mac =
          Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(Base64.getUrlDecoder().decode(ackKey), "HmacSHA256"))
          }
      // The signed text joins a fixed label, the request hash and the status with newlines, so a
      // changed status fails the check.
      val signature =
          mac.doFinal(
              "MelraVex VPN close ack v1\n$requestHash\n$status".toByteArray(Charsets.UTF_8))
      MessageDigest.isEqual(
          signature,
          Base64.getUrlDecoder().decode(ack.getString("mac")))
    } catch (_: Exception) {
      false
    }
  }
}
