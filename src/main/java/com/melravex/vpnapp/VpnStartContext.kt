/*
 * Checks a JSON VPN config against a JSON start context; failed checks throw
 * IllegalArgumentException through require. validate sorts vless outbounds by whether they dial
 * through another outbound and returns the context uuid, or null when there is no vless outbound.
 * validateFilterUpdate compares two configs with routing and env removed.
 */
package com.melravex.vpnapp

import org.json.JSONObject

object VpnStartContext {

    /**
     * Requires that the two configs differ only in their "routing" and "env" sections.
     */
    fun validateFilterUpdate(previous: String, candidate: String) {
        val left = org.json.JSONObject(previous)
        val right = org.json.JSONObject(candidate)
        listOf(left, right).forEach { config ->
            config.remove("routing")
            config.remove("env")
        }
        require(sameValue(left, right))
    }

    /**
     * Compares JSON trees by content: object key order is ignored, array order counts, and leaves
     * use equals.
     */
    private fun sameValue(left: Any?, right: Any?): Boolean {
        if (left is org.json.JSONObject && right is org.json.JSONObject) {
            val keys = left.keys().asSequence().toSet()
            if (keys != right.keys().asSequence().toSet()) return false
            return keys.all { sameValue(left.get(it), right.get(it)) }
        }
        if (left is org.json.JSONArray && right is org.json.JSONArray) {
            if (left.length() != right.length()) return false
            return (0 until left.length()).all { sameValue(left.get(it), right.get(it)) }
        }
        return left == right
    }

    fun validate(configJson: String, rawContext: String): String? {
        val root = JSONObject(configJson)
        val outbounds = root.getJSONArray("outbounds")
        val candidates = (0 until outbounds.length()).map(outbounds::getJSONObject)
        val vless = candidates.filter { it.optString("protocol") == "vless" }
        // chained holds vless outbounds whose sockopt.dialerProxy names another outbound; visible
        // holds those that connect directly.
        val (chained, visible) = vless.partition { dialerOf(it).isNotEmpty() }
        // Without vless outbounds the context must be empty, and every outbound must be freedom,
        // blackhole or dns.
        if (vless.isEmpty()) {
            require(rawContext.isEmpty())
            for (index in 0 until outbounds.length()) {
                val protocol = outbounds.getJSONObject(index).getString("protocol")
                require(protocol in setOf("freedom", "blackhole", "dns"))
            }
            return null
        }
        // Exactly one directly connecting vless outbound is allowed, and the context must be
        // non-empty and at most 32768 characters before it is parsed.
        require(visible.size == 1 && rawContext.isNotEmpty() && rawContext.length <= 32768)
        val context = JSONObject(rawContext)
        // A missing protocol counts as 0, so legacyPeer is only rejected from protocol 2 upward.
        if (context.optInt("protocol", 0) >= 2) {
            require(!context.optBoolean("legacyPeer", false))
        }
        require(
            VpnCloseHttp.validControl(
                context.optInt("protocol", 0),
                context.optString("requestBody"),
                context.optString("ackKey")
            )
        )
        val outbound = visible.single()
        val servers = outbound.getJSONObject("settings").getJSONArray("vnext")
        require(servers.length() == 1)
        require(servers.getJSONObject(0).getString("address") == context.getString("host"))
        val stream = outbound.getJSONObject("streamSettings")
        require(stream.getString("security") == "reality")
        val reality = stream.getJSONObject("realitySettings")
        // An empty or absent password falls back to publicKey; either must equal the context's
        // publicKey.
        val publicKey = reality.optString("password").ifEmpty { reality.getString("publicKey") }
        require(publicKey == context.getString("publicKey"))
        require(chained.size <= 1)
        // Any chained outbound must dial through the visible outbound's non-empty tag and must
        // also use reality.
        chained.forEach { candidate ->
            require(outbound.optString("tag").let(String::isNotEmpty) && dialerOf(candidate) == outbound.optString("tag"))
            require(candidate.getJSONObject("streamSettings").getString("security") == "reality")
        }
        return context.getString("uuid")
    }

    private fun dialerOf(outbound: JSONObject): String = outbound
        .optJSONObject("streamSettings")
        ?.optJSONObject("sockopt")
        ?.optString("dialerProxy")
        .orEmpty()
}
