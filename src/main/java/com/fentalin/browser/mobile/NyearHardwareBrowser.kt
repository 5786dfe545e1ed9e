package com.fentalin.browser.mobile

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONObject

class NyearHardwareBrowser(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * One hardware run: the profile it serves, its passkey transport and the physical network it is
   * pinned to.
   */
  class Run(
    val profile: String,
    val transport: String,
    val network: Network,
    val callback: PhysicalNetworkLossCallback,
  )

  // The current run; the loss callback reads it and stops whatever run is current.
  private var run: Run? = null

  override fun getName(): String = "NyearHardwareBrowser"

  private fun connectivityManager() =
    reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  private fun serviceIntent() = Intent(reactContext, NyearBrowsingService::class.java)

  @ReactMethod
  fun start(profile: String, transport: String, promise: Promise) {
    try {
      JSONObject(transport)
      val manager = connectivityManager()
      // The best non-VPN internet network, by NetworkPriorityComparator's score.
      val network = manager.allNetworks.filter {
        val caps = manager.getNetworkCapabilities(it)
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      }.sortedWith(NetworkPriorityComparator(manager)).firstOrNull() ?: error("No physical network")
      synchronized(this) {
        run?.let(::stop)
        val callback = PhysicalNetworkLossCallback(network, { run }, this)
        run = Run(profile, transport, network, callback)
        instance = this
        manager.registerNetworkCallback(
          NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build(),
          callback,
        )
        ContextCompat.startForegroundService(reactContext, serviceIntent())
      }
      promise.resolve(null)
    } catch (error: Throwable) {
      promise.reject("HARDWARE_BROWSER_FAILED", error.message, error)
    }
  }

  @ReactMethod
  fun clear(promise: Promise) {
    synchronized(this) { run?.let(::stop) }
    promise.resolve(null)
  }

  /**
   * Ends the given run only while it is the current one: unregisters its loss callback and stops
   * the service.
   */
  @Synchronized
  fun stop(run: Run) {
    if (this.run !== run) return
    this.run = null
    runCatching { connectivityManager().unregisterNetworkCallback(run.callback) }
    reactContext.stopService(serviceIntent())
    if (instance === this) instance = null
  }

  fun stopForTaskRemoval() {
    run?.let(::stop)
  }

  /**
   * Keeps the run only while its pinned network is still there.
   */
  fun connectionTick() {
    val current = run ?: return
    if (current.network !in connectivityManager().allNetworks) stop(current)
  }

  fun passkeyLease(profile: String): Boolean = run?.profile == profile

  fun passkeyTransport(profile: String): JSONObject {
    val current = run
    require(current != null && current.profile == profile)
    return JSONObject(current.transport)
  }

  companion object {
    @JvmField
    @Volatile
    var instance: NyearHardwareBrowser? = null

    @JvmStatic
    fun getInstance(): NyearHardwareBrowser? = instance
  }
}
