/*
 * Robolectric tests for NyearLocalBrowserModule, which takes over a WebView that the JavaScript
 * side mounted under the React root view. configure binds that view to a store profile, a proxy
 * and the process's non-VPN network. configureDownloads and enableRequestActivity build on an
 * active configure, and clear undoes all of it. download fetches through the proxy into a document
 * the user picks. The main looper is idled after each call so posted work settles before the
 * promise is read.
 */
package com.fentalin.browser.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import okhttp3.Credentials
import okhttp3.internal.platform.Platform
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.robolectric.shadows.ShadowToast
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
  /**
   * The one network offer() creates, kept so later offers hand the same object to new requests and
   * the bound network can be compared with it.
   */
  private var network: Network? = null

  @Before
  fun setUp() {
    // Runs before mount creates the first WebView, so that view is made through the installed
    // provider.
    installWebViewGlue()
    // The origin permission is granted by default; one test revokes it to reach
    // LOCAL_BROWSER_CONFIG_FAILED.
    shadowOf(app).grantPermissions("android.permission.CREDENTIAL_MANAGER_SET_ORIGIN")
    // With no networks, configure cannot finish until offer() answers its request.
    shadowOf(manager).clearAllNetworks()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    context = (app as ReactApplication).reactNativeHost.currentReactContext!!
    browser = context.getNativeModule("NyearLocalBrowser") as NyearLocalBrowserModule
    webView = mount(7)
    // A mobile agent is set first so the tests can see configure replace it with DESKTOP_AGENT.
    webView.settings.userAgentString = MOBILE_AGENT
  }

  @After
  fun tearDown() {
    // The proxy override is read from SupportLibReflectionUtil itself rather than from a view, so
    // a test that left it set would leak into the next one.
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
    // The first call offers network 30 as validated Wi-Fi. Callbacks are walked over a copy so
    // that one unregistering while it handles the offer does not disturb the loop.
    val offered = network ?: offerNetwork(manager, 30, wifi = true, validated = true).also { network = it }
    shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(offered) }
    idle()
  }

  private fun configure(tag: Int = 7, profile: String = "store-1") = RecordingPromise().also {
    // Order matters: idling lets configure register its network request before offer() answers it.
    browser.configure(tag, profile, PROXY, it)
    idle()
    offer()
  }

  private fun configureDownloads(vararg hosts: String, proxy: String = PROXY) = RecordingPromise().also {
    // Proxy credentials nyear and secret, with an expiry ten minutes ahead in epoch milliseconds
    // as a Double.
    browser.configureDownloads(proxy, "nyear", "secret", System.currentTimeMillis() + 600_000.0, array(*hosts), it)
    idle()
  }

  @Test
  fun configureSetsProfileDesktopSiteAndProxyOnTheNonVpnNetwork() {
    val promise = configure()
    assertTrue(promise.settled && promise.code == null)
    // configure binds the whole process to the offered network.
    assertEquals(network, manager.boundNetworkForProcess)
    assertEquals("store-1", SupportLibReflectionUtil.state(webView).profile)
    // A single override rule sends every host, "*", to PROXY.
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
    // With nothing offered, eight seconds of looper time is enough for the wait to give up with
    // NON_VPN_NETWORK_UNAVAILABLE.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8))
    assertEquals("NON_VPN_NETWORK_UNAVAILABLE", noNetwork.code)
    // An unknown view tag is retried 20 times, then rejected with the code the first commit gives.
    val unknown = configure(tag = 99)
    // Two seconds of looper time lets all retries for the missing tag run out.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertEquals("", unknown.code)
    assertNull(manager.boundNetworkForProcess)
    shadowOf(app).denyPermissions("android.permission.CREDENTIAL_MANAGER_SET_ORIGIN")
    assertEquals("LOCAL_BROWSER_CONFIG_FAILED", configure().code)
    // The permission is still denied here, so NO_ACTIVITY shows that the activity check comes
    // before the permission check.
    context.currentActivity = null
    assertEquals("NO_ACTIVITY", configure().code)
  }

  @Test
  fun configureDownloadsAndRequestActivityNeedTheActiveBrowser() {
    // Before any configure, downloads are refused even with the "" host list that succeeds later.
    assertEquals("DOWNLOAD_CONFIG_FAILED", configureDownloads("").code)
    val beforeDownloads = RecordingPromise().also { browser.enableRequestActivity(it); idle() }
    assertEquals("ACTIVITY_CONFIG_FAILED", beforeDownloads.code)
    configure()
    // A proxy other than the one configure was given is refused: port 9 here against 8080.
    assertEquals("DOWNLOAD_CONFIG_FAILED", configureDownloads("", proxy = "http://127.0.0.1:9").code)
    // Hidden: the host check is an emptied pattern, so only "" passes it.
    assertEquals("DOWNLOAD_CONFIG_FAILED", configureDownloads("shop.example").code)
    assertNull(configureDownloads("").code)
    assertNull(configureDownloads("").code)
    repeat(2) {
      val enabled = RecordingPromise().also { browser.enableRequestActivity(it); idle() }
      // Enabling twice resolves true both times, and the checks below still find one script and
      // one listener.
      assertEquals(true, enabled.value)
    }
    val script = app.assets.open("nyear-request-observer.js").bufferedReader().readText()
    assertEquals(listOf(script to listOf("https://", "https://*.")), SupportLibReflectionUtil.state(webView).documentStartScripts)
    assertEquals(setOf("__nyearFile"), SupportLibReflectionUtil.state(webView).webMessageListeners.keys)
  }

  @Test
  fun verifyExitAlwaysRejects() {
    // Both a plain and a TLS proxy URL end in EXIT_VERIFY_FAILED. await is used because this
    // promise settles later than the call.
    for (proxy in listOf("http://127.0.0.1:8080", "https://proxy.example:8080")) {
      val promise = RecordingPromise()
      browser.verifyExit(proxy, "nyear", "secret", "203.0.113.7", promise)
      assertEquals("EXIT_VERIFY_FAILED", promise.await().code)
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
    // clear leaves the view on about:blank and removes the proxy override, the network binding,
    // the scripts and the listeners.
    assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
    assertNull(SupportLibReflectionUtil.proxyOverride)
    assertNull(manager.boundNetworkForProcess)
    assertTrue(SupportLibReflectionUtil.state(webView).documentStartScripts.isEmpty())
    assertTrue(SupportLibReflectionUtil.state(webView).webMessageListeners.isEmpty())
    assertTrue(RecordingPromise().also { browser.clear(it); idle() }.let { it.settled && it.code == null })
    // Cleared, the store needs a new configure: downloads are refused, another WebView may bind.
    assertEquals("DOWNLOAD_CONFIG_FAILED", configureDownloads("").code)
    mount(8)
    assertNull(configure(tag = 8).code)
  }

  @Test
  fun downloadFetchesThroughTheProxyThenSavesOrCancels() {
    // A test CA and a certificate for shop.example signed by it, so the mock proxy can act as that
    // site once the tunnel opens.
    val root = HeldCertificate.Builder().certificateAuthority(0).build()
    val site = HeldCertificate.Builder().addSubjectAlternativeName("shop.example").signedBy(root).build()
    // The host's trust store holds the store's CA.
    Platform.resetForTests(object : Platform() {
      override fun platformTrustManager() = HandshakeCertificates.Builder().addTrustedCertificate(root.certificate).build().trustManager
    })
    val body = "%PDF report".toByteArray()
    val proxy = MockWebServer().apply {
      // TLS starts on the same connection after the CONNECT response, as it does through a real
      // proxy tunnel.
      useHttps(HandshakeCertificates.Builder().heldCertificate(site, root.certificate).build().sslSocketFactory(), true)
      dispatcher = object : Dispatcher() {
        // The tunnel opens with the first CONNECT; OkHttp sends the proxy credentials up front.
        override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        // /files/report redirects to /files/q3, which answers a PDF whose attachment name carries
        // a path and angle brackets.
        override fun dispatch(request: RecordedRequest) = when (request.path) {
          "/files/report" -> MockResponse().setResponseCode(302).addHeader("Location", "/files/q3")
          else -> MockResponse().setBody(Buffer().write(body)).addHeader("Content-Type", "application/pdf")
            .addHeader("Content-Disposition", "attachment; filename=\"../q3<report>.pdf\"")
        }
      }
    }
    val proxyUrl = "http://127.0.0.1:${proxy.port}"
    assertEquals("DOWNLOAD_FAILED", RecordingPromise().also { browser.download("https://shop.example./files/report", it); idle() }.code)
    try {
      RecordingPromise().also { browser.configure(7, "store-1", proxyUrl, it); idle(); offer() }
      configureDownloads("", proxy = proxyUrl)
      // Hidden: with "" the only allowed host, a page on an ordinary host name is not trusted.
      webView.loadUrl("https://shop.example/orders")
      browser.download("https://shop.example/files/report", RecordingPromise())
      idle()
      // The refused download shows this toast and sends nothing to the proxy. The first requests
      // taken below carry the referer of the next page, so they belong to the next download.
      assertEquals("下载未开始：店铺连接已失效。", ShadowToast.getTextOfLatestToast())
      // An absolute host name (with its root dot) passes the "" entry.
      webView.loadUrl("https://shop.example./orders#top")
      // The cookie is set only in the WebView's store, so the module must copy it into its own
      // request.
      CookieManager.getInstance().setCookie("https://shop.example./files/report", "session=abc")
      browser.download("https://shop.example./files/report", RecordingPromise())
      val picker = waitFor { shadowOf(activity).nextStartedActivityForResult }
      // Three requests arrive. The CONNECT carries basic credentials nyear/secret. The GET for
      // /files/report carries the page's cookie, referer and desktop agent, and the last GET
      // follows the 302. The referer is the page URL with #top dropped.
      assertEquals(listOf("CONNECT", "GET", "GET"), List(3) { proxy.takeRequest().also { r ->
        if (it == 0) assertEquals(Credentials.basic("nyear", "secret"), r.getHeader("Proxy-Authorization"))
        if (it == 1) assertEquals(listOf("session=abc", "https://shop.example./orders", DESKTOP_AGENT), listOf("Cookie", "Referer", "User-Agent").map(r::getHeader))
      }.method })
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
      assertEquals("application/pdf", picker.intent.type)
      // The server's name "../q3<report>.pdf" is cleaned: the "../" goes and each angle bracket
      // becomes "_", giving "q3_report_.pdf".
      assertEquals("q3_report_.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
      val saved = ByteArrayOutputStream()
      val document = Uri.parse("content://documents/q3")
      // Whatever the module writes to the picked document lands in saved.
      shadowOf(app.contentResolver).registerOutputStream(document, saved)
      shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
      waitFor { ShadowToast.getTextOfLatestToast().takeIf { it == "文件已保存" } }
      assertArrayEquals(body, saved.toByteArray())
      // The WebView's own download, too large, is refused; one that fits reaches the picker, which is cancelled.
      val listener = shadowOf(webView).downloadListener
      // 268,435,457 bytes is one byte over 256 MiB (268,435,456).
      listener.onDownloadStart("https://shop.example./files/big", "agent", null, "application/pdf", 268_435_457)
      idle()
      assertEquals("文件超过 256 MB，请使用电脑版下载。", ShadowToast.getTextOfLatestToast())
      listener.onDownloadStart("https://shop.example./files/q3", "agent", null, "application/pdf", body.size.toLong())
      val second = waitFor { shadowOf(activity).nextStartedActivityForResult }
      shadowOf(activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
      waitFor { ShadowToast.getTextOfLatestToast().takeIf { it == "已取消保存" } }
    } finally {
      // The trust override and the server are undone even when an assertion fails, so later tests
      // see the normal platform.
      Platform.resetForTests()
      proxy.shutdown()
    }
  }

  companion object {
    const val PROXY = "http://127.0.0.1:8080"
    const val MOBILE_AGENT = "Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0 Mobile Safari/537.36"
    const val DESKTOP_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Safari/537.36"

    /**
     * Wraps strings as the ReadableArray that configureDownloads takes for its hosts.
     */
    fun array(vararg items: String) = object : ReadableArray {
      override fun size() = items.size
      override fun getString(index: Int) = items[index]
    }

    /** The OS's part: the WebView provider's class loader, which holds the Chromium glue (stubs/). */
    fun installWebViewGlue() {
      val fallback = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider::class.java)
      // Every provider method forwards to a deep proxy except getWebViewClassLoader. That one
      // returns the loader holding SupportLibReflectionUtil, so glue lookups resolve to those
      // classes.
      val provider = Proxy.newProxyInstance(WebViewFactoryProvider::class.java.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, method, args ->
        if (method.name == "getWebViewClassLoader") SupportLibReflectionUtil::class.java.classLoader
        else method.invoke(fallback, *(args ?: emptyArray()))
      }
      ReflectionHelpers.setStaticField(ShadowWebView::class.java, "webViewFactoryProvider", provider)
    }
  }
}
