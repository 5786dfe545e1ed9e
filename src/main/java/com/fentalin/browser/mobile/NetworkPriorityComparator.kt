/*
 * Orders Android networks by a weighted score that the ConnectivityManager recomputes for both
 * sides on every comparison.
 */
package com.fentalin.browser.mobile

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import java.util.Comparator

// Sorts networks by descending score: active first, then validated, then Wi-Fi.
class NetworkPriorityComparator(
  private val manager: ConnectivityManager,
) : Comparator<Network> {
  override fun compare(a: Network, b: Network): Int {
    fun score(network: Network): Int {
      // Throws NullPointerException when the manager returns no capabilities for the network.
      val caps = manager.getNetworkCapabilities(network)!!
      // The weights keep tiers apart: being active alone (8) beats validated Wi-Fi (4+2=6).
      return (if (network == manager.activeNetwork) 8 else 0) +
        (if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) 4 else 0) +
        (if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 2 else 0)
    }
    // Swapping the arguments puts higher scores first, and equal scores return 0.
    return compareValues(score(b), score(a))
  }
}
