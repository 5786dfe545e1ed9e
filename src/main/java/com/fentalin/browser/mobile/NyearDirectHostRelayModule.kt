/*
 * React Native module, registered as NyearDirectHostRelay, that holds at most one
 * NyearDirectHostRelayProxy and hands its proxyUrl to JavaScript. prepare keeps the current proxy
 * when matches accepts the relay URL and codes and only updates its token. Otherwise it closes the
 * old proxy and opens a new one. clear closes the proxy and drops it.
 */
package com.fentalin.browser.mobile

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NyearDirectHostRelayModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Read and replaced only while holding the module's own lock, in prepare and clear.
   */
  private var active: NyearDirectHostRelayProxy? = null

  override fun getName(): String {
    return "NyearDirectHostRelay"
  }

  @ReactMethod
  fun prepare(
    relayUrl: String,
    token: String,
    platformCode: String,
    marketplaceCode: String,
    promise: Promise,
  ) {
    try {
      synchronized(this) {
        val current = active
        if (current != null && current.matches(relayUrl, platformCode, marketplaceCode)) {
          current.updateToken(token)
          promise.resolve(current.proxyUrl)
          return
        }
        current?.close()
        val next = NyearDirectHostRelayProxy(relayUrl, token, platformCode, marketplaceCode)
        active = next
        promise.resolve(next.proxyUrl)
      }
    } catch (error: Throwable) {
      promise.reject("DIRECT_HOST_RELAY_FAILED", "原地店铺主机连接准备失败。", error)
    }
  }

  @ReactMethod
  fun clear(promise: Promise) {
    synchronized(this) {
      active?.close()
      active = null
    }
    promise.resolve(null)
  }
}
