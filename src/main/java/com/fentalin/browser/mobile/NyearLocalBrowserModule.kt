/*
 * A React Native module that pins the app process to a non-VPN network and runs one WebView behind
 * a fail-closed proxy override. configure checks WebView features on the UI thread, then
 * bindToPhysicalNetwork queues its callbacks until a network is bound or the 8-second timeout
 * fails them. After that, bindWhenMounted finds the WebView, sets its profile, desktop settings
 * and proxy, and records the active state. configureDownloads, enableRequestActivity and download
 * need that state, in that order. verifyExit probes the exit address on its own thread, and clear
 * undoes everything, releasing the network last.
 */
package com.fentalin.browser.mobile

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.ContextCompat
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.UIManagerHelper
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

class NyearLocalBrowserModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Set only in the proxy override's completion callback, so it is non-null only once the proxy is
   * in force; the download and clear paths key off it.
   */
  private var activeWebView: WebView? = null
  private var activeProfile: String? = null
  private var activeProxyUrl: String? = null
  /**
   * Created by the first successful configureDownloads and reused until clear closes it;
   * enableRequestActivity and download fail while it is null.
   */
  private var storeDownloads: NyearStoreDownloads? = null
  /**
   * Non-null only while the process is bound to a network from this module's request; it is the
   * fast-path flag in bindToPhysicalNetwork.
   */
  private var physicalNetwork: Network? = null
  private var physicalNetworkCallback: ConnectivityManager.NetworkCallback? = null
  private var networkBindTimeout: Runnable? = null
  /**
   * True from the first queued bind request until finishNetworkBind, so concurrent callers share
   * one network request.
   */
  private var networkBindInProgress = false

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Callers waiting on the bind in progress; finishNetworkBind drains both lists together, so each
   * caller gets exactly one of its two callbacks.
   */
  private val networkReadyCallbacks = mutableListOf<() -> Unit>()
  private val networkErrorCallbacks = mutableListOf<(Throwable) -> Unit>()

  override fun getName(): String {
    return "NyearLocalBrowser"
  }

  private fun connectivityManager(): ConnectivityManager {
    return reactContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  }

  private fun finishNetworkBind(error: Throwable? = null) {
    networkBindTimeout?.let(mainHandler::removeCallbacks)
    networkBindTimeout = null
    networkBindInProgress = false
    // Snapshot and clear before invoking, so a callback that re-enters bindToPhysicalNetwork
    // queues into fresh lists instead of being wiped by the clear.
    val readyCallbacks = networkReadyCallbacks.toList()
    val errorCallbacks = networkErrorCallbacks.toList()
    networkReadyCallbacks.clear()
    networkErrorCallbacks.clear()
    if (error == null) {
      readyCallbacks.forEach { it() }
    } else {
      errorCallbacks.forEach { it(error) }
    }
  }

  /**
   * Called on every failure and teardown path, so a failed configure never leaves the process
   * pinned; any waiting callers receive the error.
   */
  private fun releasePhysicalNetwork() {
    physicalNetworkCallback?.let { callback ->
      runCatching { connectivityManager().unregisterNetworkCallback(callback) }
    }
    physicalNetworkCallback = null
    physicalNetwork = null
    // Also removes the bind timeout and ends the bind in progress.
    finishNetworkBind(IllegalStateException("The non-VPN network binding was released."))
    // Undoes the process binding even when no callback was registered, returning default routing
    // to the system.
    connectivityManager().bindProcessToNetwork(null)
    Log.i("NyearLocalBrowser", "Released non-VPN process network binding")
  }

  private fun bindToPhysicalNetwork(onReady: () -> Unit, onError: (Throwable) -> Unit) {
    // Already bound: run onReady synchronously without queueing, so onError is never called for
    // this caller.
    if (physicalNetwork != null) {
      onReady()
      return
    }
    networkReadyCallbacks.add(onReady)
    networkErrorCallbacks.add(onError)
    // A second caller during a bind only queues its callbacks and shares the pending request and
    // timeout.
    if (networkBindInProgress) return
    networkBindInProgress = true

    val manager = connectivityManager()
    val request =
      NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()
    val callback =
      object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          // Handle the network change on the main thread.
          mainHandler.post {
            // A refused binding fails all waiters, but the callback stays registered, so a later
            // onAvailable can still bind.
            if (!manager.bindProcessToNetwork(network)) {
              finishNetworkBind(
                IllegalStateException("Android refused the non-VPN network binding.")
              )
              return@post
            }
            physicalNetwork = network
            Log.i("NyearLocalBrowser", "Bound process to non-VPN network $network")
            // Guards against re-finishing when onAvailable fires again for an already completed
            // bind; the new network is still adopted.
            if (networkBindInProgress) finishNetworkBind()
          }
        }

        override fun onLost(network: Network) {
          mainHandler.post {
            // Only the network in use is forgotten, and the process binding is left in place, so
            // traffic is not moved to another network. The next bindToPhysicalNetwork call then
            // issues a fresh request.
            if (physicalNetwork == network) {
              physicalNetwork = null
              Log.w("NyearLocalBrowser", "$network was lost; fixed-exit traffic remains fail-closed")
            }
          }
        }
      }
    // Drops a callback left over from an earlier bind before registering the new one, so only one
    // request is live.
    physicalNetworkCallback?.let { runCatching { manager.unregisterNetworkCallback(it) } }
    physicalNetworkCallback = callback
    try {
      manager.requestNetwork(request, callback)
    } catch (error: Throwable) {
      physicalNetworkCallback = null
      finishNetworkBind(error)
      return
    }

    // Bounded wait: if no network arrives, the pending callbacks are failed.
    val timeout = Runnable {
      if (networkBindInProgress) {
        runCatching { manager.unregisterNetworkCallback(callback) }
        physicalNetworkCallback = null
        finishNetworkBind(
          IllegalStateException(
            "No validated Wi-Fi, cellular, or Ethernet network is available outside the active VPN."
          )
        )
      }
    }
    networkBindTimeout = timeout
    // Any bind that does not complete within 8 seconds is failed; finishNetworkBind removes this
    // runnable on earlier completion.
    mainHandler.postDelayed(timeout, 8_000)
  }

  /**
   * Depth-first search that returns the first WebView found, the root included, so a React wrapper
   * view holding the WebView resolves to it.
   */
  private fun findWebView(view: View): WebView? {
    if (view is WebView) return view
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        findWebView(view.getChildAt(index))?.let { return it }
      }
    }
    return null
  }

  /**
   * The UI-manager lookup may throw or return null; both fall back to treating the tag as an
   * Android view id in the current activity.
   */
  private fun resolveReactView(viewTag: Int): View? {
    val resolved =
      runCatching {
        UIManagerHelper.getUIManagerForReactTag(reactContext, viewTag)?.resolveView(viewTag)
      }.getOrNull()

    return resolved ?: reactContext.currentActivity?.findViewById(viewTag)
  }

  /**
   * Runs on every bind, including rebinds of the same WebView. The permission check throws on
   * failure, so bindWhenMounted rejects the promise and releases the network.
   */
  private fun configureDesktopSite(webView: WebView) {
    // Browser-mode WebAuthn needs the CREDENTIAL_MANAGER_SET_ORIGIN grant; a
    // missing grant fails instead of silently disabling it.
    if (
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)
    ) {
      check(
        ContextCompat.checkSelfPermission(
          webView.context,
          "android.permission.CREDENTIAL_MANAGER_SET_ORIGIN"
        ) == PackageManager.PERMISSION_GRANTED
      ) { "浏览器密钥权限未就绪，请更新应用后重试。" }
      WebSettingsCompat.setWebAuthenticationSupport(
        webView.settings,
        WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_BROWSER
      )
    }
    // Desktop layout with native pinch zoom.
    webView.settings.apply {
      setSupportZoom(true)
      builtInZoomControls = true
      displayZoomControls = false
      useWideViewPort = true
      loadWithOverviewMode = true
      // Rewrite the user agent so sites serve their desktop layout.
      userAgentString =
        userAgentString
          .orEmpty()
          .replace(Regex("\\([^)]*Android[^)]*\\)"), "(Windows NT 10.0; Win64; x64)")
          .replace("", "")
          .replace("Version/4.0 ", "")
          .replace(" Mobile Safari/", " Safari/")
    }
    Log.i("NyearLocalBrowser", "Configured desktop site layout with native pinch zoom")
  }

  /**
   * Called after the network is bound. Success resolves the promise only once the proxy override
   * has been applied. Every failure rejects the promise, and all but the no-activity retry case
   * release the network binding.
   */
  private fun bindWhenMounted(
    viewTag: Int,
    profileName: String,
    proxyUrl: String,
    promise: Promise,
    remainingAttempts: Int,
  ) {
    val reactView = resolveReactView(viewTag)
    val webView = reactView?.let(::findWebView)
    if (webView == null) {
      // configure starts with 20 remaining attempts at 50 ms each, so the WebView has about one
      // second to mount.
      if (remainingAttempts > 0) {
        // The WebView may not be mounted yet; retry briefly.
        val queue = reactView ?: reactContext.currentActivity?.window?.decorView
        if (queue != null) {
          queue.postDelayed(
            { bindWhenMounted(viewTag, profileName, proxyUrl, promise, remainingAttempts - 1) },
            50,
          )
        } else {
          promise.reject("NO_ACTIVITY", "NYEAR local browser has no foreground activity.")
        }
        return
      }
      // The WebView never appeared; the network is released so the process does not stay pinned
      // for a browser that does not exist.
      releasePhysicalNetwork()
      promise.reject("", "NYEAR could not bind the local store browser.")
      return
    }

    // One WebView per process: a different view is rejected, while the active one may be
    // reconfigured.
    activeWebView?.let { current ->
      if (current != webView) {
        promise.reject(
          "BROWSER_ALREADY_ACTIVE",
          "Only one fixed-exit store browser may run in this process."
        )
        return
      }
    }

    runCatching {
      // A profile is set only on a new WebView; reconfiguring the active one must name the same
      // profile, otherwise require throws and the call is rejected.
      if (activeWebView != webView) {
        WebViewCompat.setProfile(webView, profileName)
      } else {
        require(activeProfile == profileName)
      }
      configureDesktopSite(webView)

      val proxyConfig =
        ProxyConfig.Builder()
          .removeImplicitRules()
          .addProxyRule(proxyUrl, ProxyConfig.MATCH_ALL_SCHEMES)
          .build()
      // removeImplicitRules drops the default bypasses, and MATCH_ALL_SCHEMES sends every scheme
      // through the proxy rule. Active state is written only after WebView reports the override
      // applied.
      ProxyController.getInstance().setProxyOverride(
        proxyConfig,
        ContextCompat.getMainExecutor(reactContext)
      ) {
        activeWebView = webView
        activeProfile = profileName
        activeProxyUrl = proxyUrl
        promise.resolve(null)
      }
    }.onFailure {
      releasePhysicalNetwork()
      promise.reject("LOCAL_BROWSER_CONFIG_FAILED", it.message, it)
    }
  }

  /**
   * The whole flow runs on the UI thread; unsupported WebView features are rejected before any
   * network request is made.
   */
  @ReactMethod
  fun configure(viewTag: Int, profileName: String, proxyUrl: String, promise: Promise) {
    val activity = reactContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "NYEAR local browser has no foreground activity.")
      return
    }
    activity.runOnUiThread {
      runCatching {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) {
          promise.reject(
            "MULTI_PROFILE_UNSUPPORTED",
            "Android System WebView does not support isolated profiles."
          )
          return@runOnUiThread
        }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
          promise.reject(
            "PROXY_OVERRIDE_UNSUPPORTED",
            "Android System WebView does not support fail-closed proxy override."
          )
          return@runOnUiThread
        }

        // An error from the network bind is reported as NON_VPN_NETWORK_UNAVAILABLE;
        // bindWhenMounted runs only after a successful bind.
        bindToPhysicalNetwork(
          onReady = {
            bindWhenMounted(viewTag, profileName, proxyUrl, promise, remainingAttempts = 20)
          },
          onError = { error -> promise.reject("NON_VPN_NETWORK_UNAVAILABLE", error.message, error) }
        )
      }.onFailure {
        releasePhysicalNetwork()
        promise.reject("LOCAL_BROWSER_CONFIG_FAILED", it.message, it)
      }
    }
  }

  /**
   * Needs a configured browser, and proxyUrl must match the active proxy exactly. Every failure
   * returns the same generic rejection without the underlying cause.
   */
  @ReactMethod
  fun configureDownloads(
    proxyUrl: String,
    username: String,
    password: String,
    expiry: Double,
    hosts: ReadableArray,
    promise: Promise,
  ) {
    // Run on the main thread so concurrent calls cannot build the download state twice.
    mainHandler.post {
      runCatching {
        val currentWebView = checkNotNull(activeWebView) { "Store browser unavailable" }
        require(proxyUrl == activeProxyUrl)
        val allowedHosts =
          (0 until hosts.size()).map { hosts.getString(it)!!.lowercase(Locale.ROOT) }.toSet()
        require(
          allowedHosts.isNotEmpty() &&
          allowedHosts.all { Regex("").matches(it) }
        )
        // The WebView and the proxy/host set passed at construction come from the first successful
        // call; later calls only refresh the transport through updateTransport.
        val downloads =
          storeDownloads
            ?: NyearStoreDownloads(reactContext, currentWebView, proxyUrl, allowedHosts)
              .also { storeDownloads = it }
        downloads.updateTransport(proxyUrl, allowedHosts, username, password, expiry)
        promise.resolve(null)
      }.onFailure {
        promise.reject("DOWNLOAD_CONFIG_FAILED", "Store download configuration failed.")
      }
    }
  }

  @ReactMethod
  fun enableRequestActivity(promise: Promise) {
    mainHandler.post {
      runCatching {
        val activated =
          checkNotNull(storeDownloads) { "Store unavailable" }.enableRequestActivity()
        promise.resolve(activated)
      }.onFailure {
        promise.reject("ACTIVITY_CONFIG_FAILED", "Store activity configuration failed.")
      }
    }
  }

  @ReactMethod
  fun download(url: String, promise: Promise) {
    mainHandler.post {
      runCatching {
        checkNotNull(storeDownloads) { "Store unavailable" }.request(url)
        promise.resolve(null)
      }.onFailure { promise.reject("DOWNLOAD_FAILED", "Store download could not start.") }
    }
  }

  /**
   * Runs on a new thread because the OkHttp call below blocks. The promise resolves only if the
   * probe returns status 200 and a short body equal to expected after trimming.
   */
  @ReactMethod
  fun verifyExit(
    proxyUrl: String,
    username: String,
    password: String,
    expected: String,
    promise: Promise,
  ) {
    Thread {
      var probe: OkHttpClient? = null
      runCatching {
        val proxy = Uri.parse(proxyUrl)
        require(
          proxy.scheme == "http" &&
            proxy.host == "" &&
            proxy.port in 1..65535 &&
            proxy.userInfo == null
        )
        require(username == "nyear")
        require(Regex("").matches(password))
        val expectedOctets = expected.split(*charArrayOf())
        // The expected address must split into exactly 4 parts, each an integer from 0 to 255.
        require(expectedOctets.size == 4 && expectedOctets.all { it.toIntOrNull() in 0..255 })

        // Fetch the public exit address through the proxy, without redirects or retries.
        probe =
          OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("", proxy.port)))
            .proxyAuthenticator { _, response ->
              if (response.request.header("Proxy-Authorization") != null) null
              else
                response.request.newBuilder()
                  .header("Proxy-Authorization", Credentials.basic(username, password))
                  .build()
            }
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(15, TimeUnit.SECONDS)
            .build()
        probe.newCall(
          Request.Builder().url("https://checkip.amazonaws.com/").build()
        ).execute().use { response ->
          require(response.code == 200)
          val body = checkNotNull(response.body?.byteStream()) { "Missing probe" }
          val bytes = ByteArrayOutputStream()
          // Reads at most 65 bytes: a 13-byte body ends at EOF and passes, while a longer body
          // stops at 65 bytes and fails the size check.
          while (bytes.size() <= 64) {
            val value = body.read()
            if (value < 0) break
            bytes.write(value)
          }
          require(bytes.size() <= 64)
          require(bytes.toString("UTF-8").trim() == expected)
        }
      }.onSuccess {
        promise.resolve(null)
      }.onFailure {
        promise.reject(
          "EXIT_VERIFY_FAILED",
          "The store's fixed network exit could not be verified. Your page is preserved."
        )
      }
      // Release the probe client's connections and threads.
      probe?.let { client ->
        client.connectionPool.evictAll()
        // Cleanup runs after the promise is settled, whether the probe succeeded or failed.
        client.dispatcher.executorService.shutdown()
      }
    }.start()
  }

  /**
   * Clears state in order: downloads, proxy and profile records, page, proxy override, then the
   * network binding.
   */
  @ReactMethod
  fun clear(promise: Promise) {
    mainHandler.post {
      runCatching {
        storeDownloads?.close()
        storeDownloads = null
        activeProxyUrl = null
        activeProfile = null
        // Stop the page before the proxy override is removed.
        activeWebView?.apply {
          stopLoading()
          loadUrl("about:blank")
        }
        // The WebView reference and network binding are released only after the override is
        // cleared; on an exception they are still released before rejecting.
        ProxyController.getInstance().clearProxyOverride(
          ContextCompat.getMainExecutor(reactContext)
        ) {
          activeWebView = null
          releasePhysicalNetwork()
          promise.resolve(null)
        }
      }.onFailure {
        activeWebView = null
        releasePhysicalNetwork()
        promise.reject("LOCAL_BROWSER_CLEAR_FAILED", it.message, it)
      }
    }
  }
}
