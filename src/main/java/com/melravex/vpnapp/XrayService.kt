/*
 * Drives an embedded Xray core through libXray by sending JSON requests and reading JSON replies.
 * Each public method builds its request through invoke, which wraps the method name and optional
 * payload with the API version. Most of them pass the reply to succeeded, which turns the success
 * flag into a boolean and logs the error. startService registers the socket-protecting dialer
 * once, injects the TUN fd and asset path into the config, and records the core version after its
 * first successful start.
 */
package com.melravex.vpnapp

import android.net.VpnService
import android.util.Log
import java.io.File
import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject

/**
 * JSON-API client to libXray. libXray gets a callback that protects each of
 * its sockets from VPN capture. Everything else is one JSON envelope
 * apiVersion + method (+ optional payload) in, {success,data,error} out.
 */
class XrayService(private val service: VpnService) {
    companion object {
        private const val TAG = "XrayService"
        private const val API_VERSION = 3
    }

    private var registered = false
    private var versionRecorded = false

    /**
     * libXray passes each socket fd as a Long, and VpnService.protect keeps that socket out of the
     * tunnel so the core's own traffic does not loop back into it. A thrown exception is logged
     * and reported as false.
     */
    private val dialerController = object : DialerController {
        override fun protectFd(fd: Long): Boolean {
            return try {
                service.protect(fd.toInt())
            } catch (e: Exception) {
                Log.e(TAG, "protect($fd) failed", e)
                false
            }
        }
    }

    private fun ensureRegistered() {
        if (!registered) {
            LibXray.registerDialerController(dialerController)
            registered = true
        }
    }

    /**
     * For example, invoke("stopXray") sends {"apiVersion":3,"method":"stopXray"}. An unparsable
     * reply becomes a failure object, so callers read success=false instead of getting an
     * exception.
     */
    private fun invoke(method: String, payload: JSONObject? = null): JSONObject {
        val req = JSONObject()
            .put("apiVersion", API_VERSION)
            .put("method", method)
        if (payload != null) req.put("payload", payload)
        val raw = LibXray.invoke(req.toString())
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            JSONObject().put("success", false).put("error", "unparsable reply: $raw")
        }
    }

    private fun succeeded(reply: JSONObject, what: String): Boolean {
        // A reply with no success key counts as a failure.
        if (reply.optBoolean("success", false)) return true
        Log.e(TAG, "$what failed: ${reply.optString("error")}")
        return false
    }

    /** Starts Xray from config JSON, passing the TUN fd and asset directory through env. */
    fun startService(configJson: String, tunFd: Int): Boolean {
        return try {
            ensureRegistered()
            // Invalid configJson throws here; the catch below turns that into false.
            val config = JSONObject(configJson)
            // This replaces any env object already present in the config.
            config.put(
                "env",
                JSONObject()
                    // env values are passed as strings.
                    .put("xray.tun.fd", tunFd.toString())
                    .put(
                        "xray.location.asset",
                        File(service.filesDir, "vpn/filters").absolutePath
                    )
            )
            succeeded(
                invoke("runXray", JSONObject().put("xrayJson", config.toString())),
                "runXray"
            ).also { started -> if (started) recordVersion() }
        } catch (e: Exception) {
            Log.e(TAG, "Xray start failed")
            false
        }
    }

    private fun recordVersion() {
        // The flag is set before the attempt, so a failed or empty version read is not retried on
        // later starts.
        if (versionRecorded) return
        versionRecorded = true
        try {
            val reply = invoke("xrayVersion")
            val data = reply.opt("data")
            // The data may be an object with a version field or a plain string; anything else
            // yields an empty string, and nothing is written.
            val version = when (data) {
                is JSONObject -> data.optString("version")
                is String -> data
                else -> ""
            }
            if (version.isEmpty()) {
                Log.w(TAG, "xrayVersion gave nothing: ${reply.optString("error")}")
                return
            }
            File(service.filesDir, "vpn").mkdirs()
            File(service.filesDir, "vpn/xray_version").writeText(version)
        } catch (e: Exception) {
            Log.w(TAG, "xrayVersion threw", e)
        }
    }

    fun stopService(): Boolean {
        return try {
            succeeded(invoke("stopXray"), "stopXray")
        } catch (e: Exception) {
            Log.e(TAG, "Xray stop failed")
            false
        }
    }

    /** Stats snapshot from the core; null if unavailable. */
    fun stats(): JSONObject? {
        return try {
            val reply = invoke("getXrayStats")
            // A failure is only logged; data is still returned if present, otherwise null.
            if (!reply.optBoolean("success", false)) {
                Log.w(TAG, "getXrayStats failed: ${reply.optString("error")}")
            }
            reply.optJSONObject("data")
        } catch (e: Exception) {
            Log.w(TAG, "getXrayStats threw", e)
            null
        }
    }

    /** Asks the core to dump its heap to path. */
    fun dumpHeap(path: String) {
        // The boolean is discarded, and unlike the other public methods, an exception from invoke
        // reaches the caller.
        succeeded(invoke("dumpHeap", JSONObject().put("path", path)), "dumpHeap")
    }

    fun isRunning(): Boolean {
        return try {
            // A missing data object or running key reads as not running.
            invoke("getXrayState").optJSONObject("data")?.optBoolean("running", false) ?: false
        } catch (e: Exception) {
            false
        }
    }
}
