// Stand-in for the system WebView's Chromium glue: the class that androidx.webkit loads from the
// WebView provider's class loader. It reports the features the app checks and does each call's work:
// profiles by name with their cookie manager, the process-wide proxy override (rules kept, listener
// run on its executor), web message listeners and document-start scripts kept per WebView, and the
// WebAuthn support level kept per WebSettings. It reports multi-process mode, which profiles need.
// There is no renderer, so no page runs the scripts or posts to the listeners.
package org.chromium.support_lib_glue

import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.WeakHashMap
import java.util.concurrent.Executor

object SupportLibReflectionUtil {
  /** What the glue keeps for one WebView. */
  class WebViewState {
    @Volatile var profile = "Default"
    val webMessageListeners = linkedMapOf<String, Pair<List<String>, InvocationHandler>>()
    val documentStartScripts = mutableListOf<Pair<String, List<String>>>()
  }

  private val webViews = WeakHashMap<WebView, WebViewState>()
  private val webauthnSupport = WeakHashMap<WebSettings, Int>()

  /** The proxy rules (scheme filter, proxy URL) in force for every WebView; null when none. */
  @Volatile var proxyOverride: List<List<String>>? = null
    private set

  fun state(view: WebView): WebViewState = synchronized(webViews) { webViews.getOrPut(view) { WebViewState() } }

  private fun handler(vararg calls: Pair<String, (Array<Any?>) -> Any?>) = InvocationHandler { _, method, args ->
    val call = calls.firstOrNull { it.first == method.name } ?: throw UnsupportedOperationException(method.name)
    call.second(args ?: emptyArray())
  }

  private fun profile(state: WebViewState) = handler(
    "getName" to { _ -> state.profile },
    "getCookieManager" to { _ -> CookieManager.getInstance() },
  )

  private fun webView(view: WebView): InvocationHandler {
    val state = state(view)
    return handler(
      "setProfile" to { args -> state.profile = args[0] as String },
      "getProfile" to { _ -> profile(state) },
      "addWebMessageListener" to { args ->
        @Suppress("UNCHECKED_CAST")
        val origins = (args[1] as Array<String>).toList()
        synchronized(state) { state.webMessageListeners[args[0] as String] = origins to args[2] as InvocationHandler }
      },
      "removeWebMessageListener" to { args -> synchronized(state) { state.webMessageListeners.remove(args[0] as String) } },
      "addDocumentStartJavaScript" to { args ->
        @Suppress("UNCHECKED_CAST")
        val script = args[0] as String to (args[1] as Array<String>).toList()
        synchronized(state) { state.documentStartScripts += script }
        handler("remove" to { _ -> synchronized(state) { state.documentStartScripts.remove(script) } })
      },
    )
  }

  private val proxyController = handler(
    "setProxyOverride" to { args ->
      @Suppress("UNCHECKED_CAST")
      proxyOverride = (args[0] as Array<Array<String>>).map { it.toList() }
      (args[3] as Executor).execute(args[2] as Runnable)
    },
    "clearProxyOverride" to { args ->
      proxyOverride = null
      (args[1] as Executor).execute(args[0] as Runnable)
    },
  )

  private val converter = handler(
    "convertSettings" to { args ->
      val settings = args[0] as WebSettings
      handler(
        "setWebauthnSupport" to { values -> synchronized(webauthnSupport) { webauthnSupport[settings] = values[0] as Int } },
        "getWebauthnSupport" to { _ -> synchronized(webauthnSupport) { webauthnSupport[settings] ?: 0 } },
      )
    },
  )

  private val factory = handler(
    "getSupportedFeatures" to { _ ->
      arrayOf("MULTI_PROCESS_QUERY", "MULTI_PROFILE", "PROXY_OVERRIDE:3", "WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1", "WEB_AUTHENTICATION")
    },
    "createWebView" to { args -> webView(args[0] as WebView) },
    "getProxyController" to { _ -> proxyController },
    // Profiles need the renderer in its own process, as the WebView runs it from Android 8.
    "getStatics" to { _ -> handler("isMultiProcessEnabled" to { _ -> true }) },
    "getWebkitToCompatConverter" to { _ -> converter },
  )

  @JvmStatic
  fun createWebViewProviderFactory(): InvocationHandler = factory
}
