/*
 * Stops the current run when one specific network is lost.
 */
package com.fentalin.browser.mobile

import android.net.ConnectivityManager
import android.net.Network

class PhysicalNetworkLossCallback(
  private val physicalNetwork: Network,
  private val currentRun: () -> NyearHardwareBrowser.Run?,
  private val browser: NyearHardwareBrowser,
) : ConnectivityManager.NetworkCallback() {
  override fun onLost(network: Network) {
    // Other networks are ignored, and the run is read at loss time, so a null run stops nothing.
    if (network == physicalNetwork) currentRun()?.let(browser::stop)
  }
}
