/*
 * Sorting with this comparator puts networks with the validated capability first, and missing
 * capabilities count as unvalidated.
 */
package com.melravex.vpnapp

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.util.Comparator

/** Orders validated networks before unvalidated ones. */
internal class CapabilityDescComparator(private val cm: ConnectivityManager) : Comparator<Network> {
  override fun compare(a: Network, b: Network): Int {
    fun validated(n: Network) =
        cm.getNetworkCapabilities(n)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ==
            true
    // The swapped arguments give descending order: a validated a and an unvalidated b give
    // false.compareTo(true) = -1, so a comes first.
    return validated(b).compareTo(validated(a))
  }
}
