package com.fentalin.browser.mobile

import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/** The host's network stack: offers a Wi-Fi or cellular network, not a VPN, through the manager. */
fun offerNetwork(manager: ConnectivityManager, id: Int, wifi: Boolean, validated: Boolean): Network {
  val network = ShadowNetwork.newInstance(id)
  val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
  shadowOf(manager).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
  val caps = ShadowNetworkCapabilities.newInstance()
  shadowOf(caps).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
  shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
  if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
  shadowOf(manager).setNetworkCapabilities(network, caps)
  return network
}

/** Runs the block as if on another Android release, then back on SDK 35. */
fun onSdk(sdk: Int, block: () -> Unit) {
  ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
  try { block() } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
}

/** Runs the main looper until the value shows up (work from other threads posts to it), for up to 10 s. */
fun <T> waitFor(value: () -> T?): T {
  val end = System.currentTimeMillis() + 10_000
  while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); value()?.let { return it }; Thread.sleep(5) }
  return value()!!
}
