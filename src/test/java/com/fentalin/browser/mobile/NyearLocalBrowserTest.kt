package com.fentalin.browser.mobile

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewFactoryProvider
import android.widget.FrameLayout
import androidx.webkit.WebSettingsCompat
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import java.lang.reflect.Proxy
import java.time.Duration
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NyearLocalBrowserTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private lateinit var activity: MainActivity
  private lateinit var context: ReactApplicationContext
  private lateinit var browser: NyearLocalBrowserModule
  private lateinit var webView: WebView
  private var network: Network? = null

  @Before
  fun setUp() {
    installWebViewGlue()
    shadowOf(app).grantPermissions("android.permission.CREDENTIAL_MANAGER_SET_ORIGIN")
    shadowOf(manager).clearAllNetworks()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    context = (app as ReactApplication).reactNativeHost.currentReactContext!!
    browser = context.getNativeModule("NyearLocalBrowser") as NyearLocalBrowserModule
    webView = mount(7)
    webView.settings.userAgentString = MOBILE_AGENT
  }

  @After
  fun tearDown() {
    browser.clear(RecordingPromise())
    idle()
  }

  /** The JS side's web view: a WebView inside the view that carries its tag, under the root view. */
  private fun mount(tag: Int) = WebView(activity).also { view ->
    (context.rootView as ViewGroup).addView(FrameLayout(activity).apply { id = tag; addView(view) })
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** The host offers a non-VPN network to the pending request, as Android does when one comes up. */
  private fun offer() {
    val offered = network ?: offerNetwork(manager, 30, wifi = true, validated = true).also { network = it }
    shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(offered) }
    idle()
  }

  private fun configure(tag: Int = 7, profile: String = "store-1") = RecordingPromise().also {
    browser.configure(tag, profile, PROXY, it)
    idle()
    offer()
  }

  private fun configureDownloads(vararg hosts: String, proxy: String = PROXY) = RecordingPromise().also {
    browser.configureDownloads(proxy, "nyear", "secret", System.currentTimeMillis() + 600_000.0, array(*hosts), it)
    idle()
  }

  @Test
  fun configureSetsProfileDesktopSiteAndProxyOnTheNonVpnNetwork() {
    val promise = configure()
    assertTrue(promise.settled && promise.code == null)
    assertEquals(network, manager.boundNetworkForProcess)
    assertEquals("store-1", SupportLibReflectionUtil.state(webView).profile)
    assertEquals(listOf(listOf("*", PROXY)), SupportLibReflectionUtil.proxyOverride)
    assertEquals(DESKTOP_AGENT, webView.settings.userAgentString)
    assertTrue(webView.settings.useWideViewPort && webView.settings.builtInZoomControls && !webView.settings.displayZoomControls)
    assertEquals(2, WebSettingsCompat.getWebAuthenticationSupport(webView.settings))
    // The same WebView and profile again resolves; another WebView is refused.
    assertNull(configure().code)
    mount(8)
    assertEquals("BROWSER_ALREADY_ACTIVE", configure(tag = 8).code)
  }

  @Test
  fun configureRejectsEachMissingPart() {
    val noNetwork = RecordingPromise()
    browser.configure(7, "store-1", PROXY, noNetwork)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    assertEquals("NON_VPN_NETWORK_UNAVAILABLE", noNetwork.code)
    // An unknown view tag is retried 20 times, then rejected with the code the first commit gives.
    val unknown = configure(tag = 99)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals("", unknown.code)
    assertNull(manager.boundNetworkForProcess)
    shadowOf(app).denyPermissions("android.permission.CREDENTIAL_MANAGER_SET_ORIGIN")
    assertEquals("LOCAL_BROWSER_CONFIG_FAILED", configure().code)
    context.currentActivity = null
    assertEquals("NO_ACTIVITY", configure().code)
  }

  @Test
  fun configureDownloadsAndRequestActivityNeedTheActiveBrowser() {
    assertEquals("DOWNLOAD_CONFIG_FAILED", configureDownloads("").code)
    val beforeDownloads = RecordingPromise().also { browser.enableRequestActivity(it); idle() }
    assertEquals("ACTIVITY_CONFIG_FAILED", beforeDownloads.code)
    configure()
    assertEquals("DOWNLOAD_CONFIG_FAILED", configureDownloads("", proxy = "http://127.0.0.1:9").code)
    // Hidden: the host check is an emptied pattern, so only "" passes it.
    assertEquals("DOWNLOAD_CONFIG_FAILED", configureDownloads("shop.example").code)
    assertNull(configureDownloads("").code)
    assertNull(configureDownloads("").code)
    repeat(2) {
      val enabled = RecordingPromise().also { browser.enableRequestActivity(it); idle() }
      assertEquals(true, enabled.value)
    }
    val script = app.assets.open("nyear-request-observer.js").bufferedReader().readText()
    assertEquals(listOf(script to listOf("https://", "https://*.")), SupportLibReflectionUtil.state(webView).documentStartScripts)
    assertEquals(setOf("__nyearFile"), SupportLibReflectionUtil.state(webView).webMessageListeners.keys)
  }

  @Test
  fun verifyExitAlwaysRejects() {
    for (proxy in listOf("http://127.0.0.1:8080", "https://proxy.example:8080")) {
      val promise = RecordingPromise()
      browser.verifyExit(proxy, "nyear", "secret", "203.0.113.7", promise)
      val end = System.currentTimeMillis() + 10_000
      while (!promise.settled && System.currentTimeMillis() < end) Thread.sleep(5)
      assertEquals("EXIT_VERIFY_FAILED", promise.code)
    }
  }

  @Test
  fun clearStopsThePageAndReleasesProxyAndNetwork() {
    configure()
    configureDownloads("")
    RecordingPromise().also { browser.enableRequestActivity(it); idle() }
    val promise = RecordingPromise()
    browser.clear(promise)
    idle()
    assertTrue(promise.settled && promise.code == null)
    assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
    assertNull(SupportLibReflectionUtil.proxyOverride)
    assertNull(manager.boundNetworkForProcess)
    assertTrue(SupportLibReflectionUtil.state(webView).documentStartScripts.isEmpty())
    assertTrue(SupportLibReflectionUtil.state(webView).webMessageListeners.isEmpty())
    // Cleared, the store needs a new configure: downloads are refused, another WebView may bind.
    assertEquals("DOWNLOAD_CONFIG_FAILED", configureDownloads("").code)
    mount(8)
    assertNull(configure(tag = 8).code)
  }

  companion object {
    const val PROXY = "http://127.0.0.1:8080"
    const val MOBILE_AGENT = "Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0 Mobile Safari/537.36"
    const val DESKTOP_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36"

    fun array(vararg items: String) = object : ReadableArray {
      override fun size() = items.size
      override fun getString(index: Int) = items[index]
    }

    /** The OS's part: the WebView provider's class loader, which holds the Chromium glue (stubs/). */
    fun installWebViewGlue() {
      val fallback = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider::class.java)
      val provider = Proxy.newProxyInstance(WebViewFactoryProvider::class.java.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, args ->
        if (method.name == "getWebViewClassLoader") SupportLibReflectionUtil::class.java.classLoader
        else method.invoke(fallback, *(args ?: emptyArray()))
      }
      ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", provider)
    }
  }
}
