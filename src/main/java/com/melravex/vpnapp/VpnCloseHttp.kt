/*
 * Frames the peer close exchange over a raw byte stream. validControl gates the inputs: below
 * protocol 2 both control strings must be empty, while protocol 2 needs a key that decodes to 32
 * bytes and a body that decodes to a two-field JSON envelope. closeBody turns valid inputs into
 * bytes, either the decoded envelope or a plain JSON command. request prefixes HTTP/1.1 headers,
 * and readReply parses the response using only Content-Length framing with size caps, throwing on
 * anything else.
 */
package com.melravex.vpnapp

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.net.ProtocolException
import java.util.Base64
import org.json.JSONObject

/**
 * Builds the peer close request and reads the peer's raw HTTP reply.
 */
internal object VpnCloseHttp {
  const val PORT = 12345

  fun validControl(protocol: Int, requestBody: String, ackKey: String): Boolean {
    return try {
      // Negative protocols fail, and protocols 0 and 1 pass only with no control data.
      if (protocol < 2) protocol >= 0 && requestBody.isEmpty() && ackKey.isEmpty()
      else {
        // 43 unpadded base64url characters hold 258 bits, which is exactly enough for the 32 key
        // bytes checked below.
        require(requestBody.length <= 16 * 1024 && ackKey.length == 43)
        val box = Base64.getUrlDecoder().decode(requestBody)
        val key = Base64.getUrlDecoder().decode(ackKey)
        val envelope = JSONObject(String(box, Charsets.UTF_8))
        protocol == 2 &&
            requestBody.length <= 16 * 1024 &&
            key.size == 32 &&
            envelope.length() == 2 &&
            envelope.opt("controlVersion") == 1 &&
            Base64.getUrlDecoder().decode(envelope.getString("box")).size > 48
      }
    } catch (_: Exception) {
      false
    }
  }

  fun closeBody(
      uuid: String,
      publicKey: String,
      protocol: Int,
      requestBody: String = "",
      ackKey: String = ""
  ): ByteArray {
    require(validControl(protocol, requestBody, ackKey))
    // Protocol 2 sends the decoded envelope unchanged, and uuid and publicKey are ignored.
    if (protocol >= 2) return Base64.getUrlDecoder().decode(requestBody)
    return JSONObject()
        .put("vpn_command", "DISCONNECT_IOS")
        .put("uuid", uuid)
        .put("publicKey", publicKey)
        .toString()
        .toByteArray(Charsets.UTF_8)
  }

  /** Builds one raw HTTP POST of [body] to the peer's close port. */
  fun request(host: String, body: ByteArray): ByteArray {
    // A host containing a colon is bracketed as an IPv6 literal, so fe80::1 becomes
    // [fe80::1]:12345.
    val target = if (host.contains(':')) "[$host]:$PORT" else "$host:$PORT"
    return ("POST / HTTP/1.1\r\nHost: $target\r\n" +
            "Content-Type: application/json\r\nContent-Length: ${body.size}\r\n" +
            "Connection: close\r\n\r\n")
        .toByteArray(Charsets.US_ASCII) + body
  }

  fun readReply(input: InputStream, bodyLimit: Int = 4096): Reply {
    val headers = ByteArrayOutputStream()
    var window = 0
    while (true) {
      val byte = input.read()
      if (byte == -1) throw EOFException("reply ended inside its headers")
      // The size is checked before each write, so at most 8192 header bytes are kept and the next
      // byte throws.
      if (headers.size() >= 8192) throw ProtocolException("reply headers too long")
      headers.write(byte)
      // The window holds the last four bytes read and equals 0x0d0a0d0a only right after CR LF CR
      // LF, the end of the headers.
      window = (window shl 8 or byte) and 0xffffffff.toInt()
      if (window == 0x0d0a0d0a) break
    }
    val lines = headers.toByteArray().toString(Charsets.ISO_8859_1).split("\r\n")
    val status =
        Regex("^HTTP/1\\.[01] (\\d{3})(?: .*)?$").find(lines[0])
            ?: throw ProtocolException("bad status line")
    var declaredLength: Int? = null
    for (line in lines.drop(1)) {
      val colon = line.indexOf(':')
      if (colon <= 0) continue
      val name = line.substring(0, colon).trim()
      val value = line.substring(colon + 1).trim()
      // Only Content-Length framing is supported.
      if (name.equals("Transfer-Encoding", true)) {
        throw ProtocolException("unsupported transfer encoding")
      }
      if (name.equals("Content-Length", true)) {
        val parsed = value.toIntOrNull()
        // Repeated Content-Length headers must agree: 10 and 10 pass, while 10 and 12 throw.
        if (
            parsed == null ||
                parsed < 0 ||
                declaredLength != null && declaredLength != parsed
        ) {
          throw ProtocolException("bad content length")
        }
        declaredLength = parsed
      }
    }
    if (declaredLength != null && declaredLength > bodyLimit) {
      throw ProtocolException("reply body too long")
    }
    val body = ByteArrayOutputStream()
    val buffer = ByteArray(1024)
    // Without a Content-Length the body runs to end of stream, still capped at bodyLimit.
    while (declaredLength == null || body.size() < declaredLength) {
      // Never asks for more than the remaining declared bytes, so data past the body stays unread.
      val read = input.read(buffer, 0, if (declaredLength == null) buffer.size
          else minOf(buffer.size, declaredLength - body.size()))
      if (read == -1) {
        if (declaredLength != null) throw EOFException("reply body cut short")
        break
      }
      if (body.size() + read > bodyLimit) throw ProtocolException("reply body too long")
      body.write(buffer, 0, read)
    }
    return Reply(status.groupValues[1].toInt(), body.toByteArray().toString(Charsets.UTF_8))
  }

  class Reply(val status: Int, val body: String)
}
