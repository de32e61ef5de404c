/*
 * Predicate that rejects a network whose capabilities are unavailable, and also any VPN or any
 * network without internet capability.
 */
package com.melravex.vpnapp

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Accepts only networks that are not VPNs and have internet access.
 */
internal class UplinkFilter(private val cm: ConnectivityManager) : (Network) -> Boolean {
  override fun invoke(n: Network): Boolean {
    // Null capabilities mean rejection.
    val c = cm.getNetworkCapabilities(n) ?: return false
    return c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
        c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }
}
