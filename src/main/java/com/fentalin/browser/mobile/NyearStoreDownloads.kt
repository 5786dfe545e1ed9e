/*
 * Downloads files started in a WebView from a set of allowed hosts, sends the network fetches
 * through an authenticated HTTP(S) proxy, and lets the user save each file with the system
 * document picker. Every download begins in downloadListener. Plain https URLs are fetched on the
 * worker thread by fetchFile. blob: and data: URLs are read by injected page script and streamed
 * back as base64 chunks through the "__nyearFile" message listener. Either path fills the temp
 * file held in pending; chooseDestination then opens ACTION_CREATE_DOCUMENT, and onActivityResult
 * copies the file to the chosen URI. Nothing is active until updateTransport supplies credentials,
 * and reset, updateTransport and close abandon any work in progress.
 */
package com.fentalin.browser.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.util.Base64
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Registers itself as an activity event listener to receive the picker result; construction throws
 * if proxyUrl fails createClient's checks.
 */
internal class NyearStoreDownloads(
  private val context: ReactApplicationContext,
  private val view: WebView,
  proxyUrl: String,
  private val allowedHosts: Set<String>,
) : BaseActivityEventListener() {
  private val ui = Handler(Looper.getMainLooper())
  /**
   * A single thread, so fetches and copies to the destination run one at a time and off the main
   * thread.
   */
  private val worker = Executors.newSingleThreadExecutor()
  private val cookies = WebViewCompat.getProfile(view).cookieManager
  /**
   * Posted 240 s after a download starts and removed by chooseDestination and reset, so it fails
   * only a download whose file never arrived.
   */
  private val timeout = Runnable { fail() }
  private val requestCode = 5717
  /**
   * 268435456 = 256 × 1024 × 1024 bytes, the cap checked against declared size, blob chunk totals,
   * Content-Length and streamed bytes.
   */
  private val limit = 268435456L
  private val downloadListener: DownloadListener
  private var client: OkHttpClient
  /**
   * Bumped whenever updateTransport swaps clients; fetches and the proxy authenticator capture the
   * value they started with and stop once it changes.
   */
  @Volatile private var transportGeneration = 0L
  private val transportGuard = Any()
  /**
   * Basic proxy credential, with expiresAt as epoch milliseconds; an empty value or a past expiry
   * makes active() false.
   */
  @Volatile private var authorization = ""
  @Volatile private var expiresAt = 0L
  /**
   * The in-flight OkHttp call, kept so reset can cancel it.
   */
  @Volatile private var call: Call? = null
  @Volatile private var closed = false
  /**
   * Temp file of the current download; non-null means a download or save is under way, and
   * identity checks against it let stale worker results be discarded.
   */
  @Volatile private var pending: File? = null
  private var proxyUrl = proxyUrl
  /**
   * Random id the page script must echo; cleared on "done" or reset, so late messages are dropped.
   */
  private var token: String? = null
  private var filename = "download"
  private var mime = "application/octet-stream"
  private var blobBytes = 0L
  private var activityScript: ScriptHandler? = null
  init {
    client = createClient(proxyUrl, transportGeneration)
    context.addActivityEventListener(this)
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      val origins = allowedHosts.flatMap { listOf("https://$it", "https://*.$it") }.toSet()
      // Receives blob/data downloads streamed from the page in base64 chunks.
      WebViewCompat.addWebMessageListener(view, "__nyearFile", origins) { _, raw, source, main, reply ->
        if (!main) return@addWebMessageListener
        try {
          // Rechecks the sender with trusted(), which also rejects user info, and ignores messages
          // while credentials are missing or expired.
          if (!trusted(source.toString()) || !active()) return@addWebMessageListener
          val data = raw.data ?: return@addWebMessageListener
          // A 49152-byte slice base64-encodes to 65536 characters, so script chunks plus their
          // JSON wrapping stay under this bound.
          if (data.length > 100_000) throw IllegalStateException("Chunk too large")
          val message = JSONObject(data)
          // A wrong or missing token is ignored rather than treated as a failure.
          if (token == null || message.optString("token") != token) return@addWebMessageListener
          when (message.getString("type")) {
            "begin" -> {
              val type = message.optString("mime")
              // Only a type/subtype made of token characters replaces the MIME type set in
              // downloadListener.
              if (Regex("[a-zA-Z0-9!#\$&^_.+-]+/[a-zA-Z0-9!#\$&^_.+-]+").matches(type)) mime = type
              // A blank name falls back to one guessed from a placeholder URL and the MIME type.
              val name = message.optString("name").ifBlank { URLUtil.guessFileName("download", null, mime) }
              filename = name.safeName()
              // "next" resolves the script's awaiting send, so the page sends exactly one chunk
              // per handled message.
              reply.postMessage("next")
            }
            "chunk" -> {
              // Malformed base64 throws here and ends in fail() through the catch.
              val chunk = Base64.decode(message.getString("data"), Base64.NO_WRAP)
              blobBytes += chunk.size
              // Past the limit, require throws, and the catch below turns that into fail().
              require(blobBytes <= limit)
              // Throws if reset has already cleared pending, which also ends in fail().
              pending!!.appendBytes(chunk)
              reply.postMessage("next")
            }
            "done" -> {
              // Clearing the token first makes any later message for this download be ignored.
              token = null
              chooseDestination()
            }
            else -> fail()
          }
        } catch (e: Throwable) { fail() }
      }
    }
    // Also called directly by request(); each guard refuses with a toast before any file is
    // created.
    downloadListener = DownloadListener { url, userAgent, content, type, size ->
      if (!active() || !trusted(view.url.orEmpty())) { toast("下载未开始：店铺连接已失效。"); return@DownloadListener }
      // Only one download or save can be in progress at a time.
      if (pending != null) { toast("请先完成或取消当前文件保存。"); return@DownloadListener }
      // Unknown sizes arrive as -1 and pass; the streamed byte checks enforce the cap later.
      if (size > limit) { toast("文件超过 256 MB，请使用电脑版下载。"); return@DownloadListener }
      filename = URLUtil.guessFileName(url, content, type).safeName()
      mime = type?.takeIf { "/" in it } ?: "application/octet-stream"
      // The temp file is created before fetching and is owned by this object until reset deletes
      // it.
      pending = File.createTempFile("nyear-store-", ".part", context.cacheDir)
      ui.postDelayed(timeout, 240_000)
      toast("正在下载店铺文件…")
      if (url.startsWith("blob:") || url.startsWith("data:")) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) { fail(); return@DownloadListener }
        if (url.startsWith("blob:")) {
          val origin = Uri.parse(url.removePrefix("blob:"))
          if (origin.scheme != "https" || origin.encodedAuthority != Uri.parse(view.url).encodedAuthority) { fail(); return@DownloadListener }
        }
        token = UUID.randomUUID().toString()
        blobBytes = 0
        // quote turns the token and URL into JavaScript string literals, so they are embedded only
        // as data.
        val id = JSONObject.quote(token)
        val uri = JSONObject.quote(url)
        // The script fetches the blob, rejects anything over the cap, sends "begin" with a name
        // taken from a matching a[download] link, then sends 49152-byte base64 slices, awaiting
        // each reply, and finally "done". Any error posts "error", which the else branch turns
        // into fail().
        view.evaluateJavascript(
          "(async()=>{const t=$id;try{const u=$uri;const b=await(await fetch(u)).blob();if(b.size>268435456)throw Error();const send=o=>new Promise(r=>{window.__nyearFile.onmessage=r;window.__nyearFile.postMessage(JSON.stringify({token:t,...o}));});const link=Array.from(document.querySelectorAll('a[download]')).find(a=>a.href===u);await send({type:'begin',mime:b.type,name:link?.download||''});for(let p=0;p<b.size;p+=49152){const a=new Uint8Array(await b.slice(p,p+49152).arrayBuffer());let s='';for(const x of a)s+=String.fromCharCode(x);await send({type:'chunk',data:btoa(s)});}window.__nyearFile.postMessage(JSON.stringify({token:t,type:'done'}));}catch(e){window.__nyearFile.postMessage(JSON.stringify({token:t,type:'error'}));}})();",
          null,
        )
        return@DownloadListener
      }
      // Captured on the calling thread so the worker uses the page, transport and file that were
      // current when the download started.
      val initiator = view.url.orEmpty()
      val generation = transportGeneration
      val downloadClient = client
      val target = pending!!
      worker.execute {
        try {
          fetchFile(url, userAgent, initiator, target, generation, downloadClient)
          // Applied only if pending is still this file; otherwise the temp file is orphaned and
          // deleted.
          ui.post { if (pending === target) chooseDestination() else target.delete() }
        } catch (e: Throwable) {
          ui.post { if (pending === target) fail() else target.delete() }
        }
      }
    }
    view.setDownloadListener(downloadListener)
  }

  /**
   * Main thread only and requires an active transport; calling again returns true without adding
   * the asset script a second time, and false means document-start scripts are unsupported.
   */
  fun enableRequestActivity(): Boolean {
    check(Looper.myLooper() == Looper.getMainLooper())
    check(active())
    if (activityScript != null) return true
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
    val script = context.assets.open("nyear-request-observer.js").bufferedReader(Charsets.UTF_8).use { it.readText() }
    val origins = allowedHosts.flatMap { listOf("https://$it", "https://*.$it") }.toSet()
    activityScript = WebViewCompat.addDocumentStartJavaScript(view, script, origins)
    return true
  }

  /**
   * The proxy must be http or https with a host, no user info and an explicit port; Uri reports -1
   * for a missing port, which fails the range check.
   */
  private fun createClient(proxyUrl: String, generation: Long): OkHttpClient {
    val parsed = Uri.parse(proxyUrl)
    require(parsed.scheme in listOf("http", "https") && parsed.userInfo == null && !parsed.host.isNullOrEmpty() && parsed.port in 1..65535)
    return OkHttpClient.Builder()
      .apply { if (parsed.scheme == "https") socketFactory(NyearProxyTlsSocketFactory()) }
      .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(parsed.host, parsed.port)))
      // Answers proxy challenges only for the current transport and only once per request.
      .proxyAuthenticator { route, response ->
        val header = synchronized(transportGuard) {
          // Returns null, so no retry, when the transport changed, closed is set, the credential
          // is missing or expired, the proxy is not HTTP, or the request already carried
          // Proxy-Authorization, which limits a rejected credential to one retry.
          if (generation != transportGeneration || closed || authorization.isEmpty() || System.currentTimeMillis() >= expiresAt || route?.proxy?.type() != Proxy.Type.HTTP || response.request.header("Proxy-Authorization") != null) null else authorization
        }
        header?.let { response.request.newBuilder().header("Proxy-Authorization", it).build() }
      }
      .followRedirects(false)
      .followSslRedirects(false)
      .retryOnConnectionFailure(false)
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(60, TimeUnit.SECONDS)
      .callTimeout(180, TimeUnit.SECONDS)
      .build()
  }

  /**
   * Starts a download with the WebView's user agent and an unknown size (-1), passing through all
   * of downloadListener's checks.
   */
  fun request(url: String) = downloadListener.onDownloadStart(url, view.settings.userAgentString, null, null, -1)

  /**
   * Main thread only. hosts must equal allowedHosts, and expiry is compared with
   * System.currentTimeMillis. The same URL only refreshes credentials; a new URL replaces the
   * client, abandons the current download and shuts the old client down.
   */
  fun updateTransport(url: String, hosts: Set<String>, username: String, password: String, expiry: Double) {
    check(Looper.myLooper() == Looper.getMainLooper())
    check(!closed)
    require(hosts == allowedHosts && username.isNotEmpty() && password.isNotEmpty() && expiry.isFinite() && expiry > 0)
    val token = Credentials.basic(username, password)
    if (url == this.proxyUrl) {
      synchronized(transportGuard) {
        this.authorization = token
        this.expiresAt = expiry.toLong()
      }
    } else {
      // Built before locking, so an invalid URL throws without changing any state.
      val next = createClient(url, transportGeneration + 1)
      val old = synchronized(transportGuard) {
        reset()
        transportGeneration += 1
        client.also { client = next; this.proxyUrl = url; this.authorization = token; this.expiresAt = expiry.toLong() }
      }
      old.dispatcher.cancelAll()
      old.connectionPool.evictAll()
      old.dispatcher.executorService.shutdown()
    }
  }

  private fun active() = !closed && authorization.isNotEmpty() && System.currentTimeMillis() < expiresAt

  /**
   * Needs https, no user info, and a host equal to or ending in "." plus an allowed host, so
   * "notexample.com" does not match "example.com". The host is lowercased but allowedHosts is
   * compared as given.
   */
  private fun trusted(raw: String): Boolean {
    val host = Uri.parse(raw).host?.lowercase() ?: return false
    return Uri.parse(raw).scheme == "https" && Uri.parse(raw).userInfo == null && allowedHosts.any { host == it || host.endsWith(".$it") }
  }

  private fun String.safeName(): String {
    // Replaces reserved, control and bidirectional-override characters with "_", keeps only the
    // last path segment, and trims trailing dots and spaces.
    val name = replace(Regex("[<>:\"|?*\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]"), "_").substringAfterLast('/').substringAfterLast('\\').trimEnd('.', ' ')
    val safe = name.ifBlank { "download" }
    // Longer names keep 160 characters plus an extension of up to 16 characters; a 200-character
    // "….pdf" becomes 164 characters.
    return if (safe.length <= 180) safe else {
      val suffix = safe.substringAfterLast('.', "").take(16)
      safe.take(160) + if (suffix.isEmpty()) "" else ".$suffix"
    }
  }

  /**
   * Makes up to 8 requests, following redirects by hand and rechecking the transport, credentials
   * and pending before each step.
   */
  private fun fetchFile(
    initial: String,
    userAgent: String,
    initiator: String,
    target: File,
    generation: Long,
    downloadClient: OkHttpClient,
  ) {
    var raw = initial
    repeat(8) {
      check(generation == transportGeneration && active() && pending === target)
      val uri = Uri.parse(raw)
      require(uri.scheme == "https" && uri.userInfo == null && uri.host != null)
      val request = Request.Builder().url(raw).header("User-Agent", userAgent)
      val referer = Uri.parse(initiator)
      // A same-authority target gets the full page URL without its fragment as Referer; any other
      // target gets only the page origin.
      if (trusted(initiator)) {
        request.header("Referer", if (referer.encodedAuthority == uri.encodedAuthority) referer.buildUpon().fragment(null).build().toString() else "https://${referer.encodedAuthority}/")
      }
      cookies.getCookie(raw)?.let { request.header("Cookie", it) }
      // The call is created and published under the lock, so reset either cancels it or the check
      // fails first.
      val inFlight = synchronized(transportGuard) {
        check(generation == transportGeneration && active() && pending === target)
        downloadClient.newCall(request.build()).also { call = it }
      }
      inFlight.execute().use { response ->
        check(generation == transportGeneration && active() && pending === target)
        response.headers("Set-Cookie").forEach { cookies.setCookie(raw, it) }
        if (response.code in listOf(301, 302, 303, 307, 308)) {
          // Location is resolved against the current URL; the next loop pass rechecks it.
          raw = response.request.url.resolve(response.header("Location") ?: error("Missing redirect"))?.toString() ?: error("Invalid redirect")
          return@repeat
        }
        check(response.isSuccessful)
        val body = response.body ?: error("No file")
        // An unknown length (-1) passes; the loop below enforces the cap.
        require(body.contentLength() <= limit)
        val contentMime = response.header("Content-Type")?.substringBefore(';') ?: mime
        // HTML is accepted only when served as an attachment.
        if (contentMime == "text/html") require(response.header("Content-Disposition")?.startsWith("attachment", true) == true)
        val name = URLUtil.guessFileName(raw, response.header("Content-Disposition"), contentMime).safeName()
        synchronized(transportGuard) {
          check(generation == transportGeneration && active() && pending === target)
          filename = name
          mime = contentMime
        }
        target.outputStream().use { output ->
          body.byteStream().use { input ->
            val buffer = ByteArray(65536)
            var written = 0L
            while (true) {
              // Checked per buffer so reset or a transport change stops the copy promptly.
              check(generation == transportGeneration && active() && pending === target)
              val count = input.read(buffer)
              if (count < 0) break
              written += count
              require(written <= limit)
              output.write(buffer, 0, count)
            }
          }
        }
        return
      }
    }
    error("Too many redirects")
  }

  private fun chooseDestination() {
    ui.removeCallbacks(timeout)
    // Also catches a download that was reset or expired while finishing.
    if (!active() || pending == null) { fail(); return }
    try {
      val activity = context.currentActivity ?: error("No activity")
      activity.startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = mime; putExtra(Intent.EXTRA_TITLE, filename) }, requestCode)
    } catch (e: Throwable) { fail() }
  }

  /**
   * Ignores other request codes and results that arrive with nothing pending. A cancelled pick
   * resets, and only content URIs are written, on the worker thread.
   */
  override fun onActivityResult(activity: Activity, code: Int, result: Int, data: Intent?) {
    if (code != requestCode) return
    val source = pending ?: return
    val uri = data?.data
    if (result != Activity.RESULT_OK || uri == null) { reset(); toast("已取消保存"); return }
    if (!active() || uri.scheme != "content") { fail(); return }
    worker.execute {
      try {
        // "wt" truncates any existing content at the destination.
        context.contentResolver.openOutputStream(uri, "wt")!!.use { output ->
          source.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
              check(active() && pending === source)
              val count = input.read(buffer)
              if (count < 0) break
              output.write(buffer, 0, count)
            }
          }
        }
        ui.post { if (pending === source) { reset(); toast("文件已保存") } }
      } catch (e: Throwable) {
        // Removes the partial destination and ignores any error from doing so.
        runCatching { DocumentsContract.deleteDocument(context.contentResolver, uri) }
        ui.post { if (pending === source) fail() else source.delete() }
      }
    }
  }

  /**
   * Posted to the main thread and suppressed once closed.
   */
  private fun toast(message: String) { if (!closed) ui.post { Toast.makeText(context, message, Toast.LENGTH_LONG).show() } }

  /**
   * Holds the lock so fetchFile's checks see a consistent state; it cancels the call, deletes the
   * temp file and clears the token.
   */
  private fun reset() = synchronized(transportGuard) {
    ui.removeCallbacks(timeout)
    token = null
    call?.cancel()
    call = null
    pending?.delete()
    pending = null
  }

  private fun fail() {
    reset()
    toast("文件下载未完成，请检查店铺出口后重试。")
  }

  /**
   * Returns early if already closed. Wiping the credentials under the lock makes every check fail;
   * it then detaches the scripts and listeners, shuts down the client and interrupts the worker.
   */
  fun close() {
    if (closed) return
    synchronized(transportGuard) { closed = true; reset(); authorization = ""; expiresAt = 0 }
    activityScript?.remove(); activityScript = null
    view.setDownloadListener { _, _, _, _, _ -> }
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.removeWebMessageListener(view, "__nyearFile")
    context.removeActivityEventListener(this)
    client.dispatcher.cancelAll()
    client.connectionPool.evictAll()
    client.dispatcher.executorService.shutdown()
    worker.shutdownNow()
  }
}
