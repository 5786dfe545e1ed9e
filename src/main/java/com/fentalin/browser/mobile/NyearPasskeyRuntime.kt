/*
 * Connects native passkey work to a React Native JavaScript runtime and holds the crypto helpers
 * that work needs. A session (Active) counts only while it is unexpired and the hardware browser
 * confirms the lease for its profile. api() emits an event with a fresh request id, then blocks
 * until reply() completes the matching future from JavaScript. beginOperation starts a headless JS
 * task and registers a future; waitOperation resolves a promise once that future is done, and
 * endOperation completes it and finishes the task, so begin must come before the other two.
 */
package com.fentalin.browser.mobile

import android.content.Context
import android.content.pm.PackageManager
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONObject

internal object NyearPasskeyRuntime {
  data class Active(
    val profile: String,
    val catalog: JSONObject,
    val token: String,
    val expires: Long,
  )

  data class KeepAlive(val id: String, val task: Int)

  /**
   * Keyed by random UUIDs: requests holds futures that reply() completes, and operations holds
   * futures that endOperation completes.
   */
  private val requests = ConcurrentHashMap<String, CompletableFuture<String>>()
  private val operations = ConcurrentHashMap<String, CompletableFuture<Void?>>()

  @Volatile
  var react: ReactApplicationContext? = null

  @Volatile
  var active: Active? = null

  /**
   * Must run on the UI thread with a live React instance. The headless task gets an 85,000 ms
   * timeout and may run in the foreground.
   */
  fun beginOperation(): KeepAlive {
    UiThreadUtil.assertOnUiThread()
    val context = checkNotNull(react) { "React runtime unavailable" }
    require(context.hasActiveReactInstance())
    val id = UUID.randomUUID().toString()
    operations[id] = CompletableFuture()
    return try {
      val args = Arguments.createMap().apply { putString("operation", id) }
      KeepAlive(
        id,
        HeadlessJsTaskContext.getInstance(context)
          .startTask(HeadlessJsTaskConfig("NyearPasskeyOperation", args, 85_000L, true)),
      )
    } catch (error: Throwable) {
      // If the task fails to start, the future is removed and completed before rethrowing, so no
      // waiter is left hanging.
      operations.remove(id)?.complete(null)
      throw error
    }
  }

  fun waitOperation(id: String, promise: Promise) {
    val operation = operations[id]
    // An unknown or already-ended id resolves at once rather than waiting.
    if (operation == null) {
      promise.resolve(null)
      return
    }
    Log.i("NyearPasskey", "ANDROID_PASSKEY_scheduler:running")
    // Resolves with null whether the operation ended normally or with an error.
    operation.whenComplete { _, _ -> promise.resolve(null) }
  }

  fun endOperation(value: KeepAlive) {
    operations.remove(value.id)?.complete(null)
    react?.let { HeadlessJsTaskContext.getInstance(it).finishTask(value.task) }
    Log.i("NyearPasskey", "ANDROID_PASSKEY_scheduler:finished")
  }

  fun clear() {
    active = null
    // Cancelling pending futures makes any api() call blocked in get() throw now instead of
    // running to its timeout.
    requests.values.forEach { it.cancel(true) }
    requests.clear()
  }

  /**
   * Returns the same instance only if every check passes, and api() compares against it by
   * identity.
   */
  fun live(): Active? {
    val current = active ?: return null
    if (current.expires <= System.currentTimeMillis()) return null
    val browser = NyearHardwareBrowser.getInstance() ?: return null
    if (!browser.passkeyLease(current.profile)) return null
    return current
  }

  /**
   * Runs the same checks as live() but names the failure; a missing browser and a refused lease
   * both report "board-disconnected".
   */
  fun availability(): String {
    val current = active ?: return "inactive"
    if (current.expires <= System.currentTimeMillis()) return "expired"
    val browser = NyearHardwareBrowser.getInstance() ?: return "board-disconnected"
    return if (browser.passkeyLease(current.profile)) "ready" else "board-disconnected"
  }

  fun api(session: Active, action: String, body: JSONObject): JSONObject {
    // Uses an identity check, so a replaced session is rejected even when its fields are equal.
    require(live() === session)
    val id = UUID.randomUUID().toString()
    val response = CompletableFuture<String>()
    requests[id] = response
    try {
      Log.i("NyearPasskey", "ANDROID_PASSKEY_api:$action-dispatched")
      val context = react!!
      context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
        "NyearPasskeyApi",
        JSONObject()
          .put("id", id)
          .put("profile", session.profile)
          .put("token", session.token)
          .put("action", action)
          .put("body", body)
          .toString(),
      )
      // Blocks the caller for up to 10 seconds and throws on timeout or cancellation; the finally
      // block removes the entry in every case.
      val line = response.get(10, TimeUnit.SECONDS)
      // Checked again because the session may have been cleared or may have expired during the
      // wait.
      require(live() === session)
      Log.i("NyearPasskey", "ANDROID_PASSKEY_api:$action-completed")
      return JSONObject(line)
    } finally {
      requests.remove(id)
    }
  }

  fun reply(id: String, token: String, value: String) {
    val current = live()
    // Accepted only when the token matches the current live session and the value is at most
    // 32,768 characters; an unknown id throws.
    require(current?.token == token && value.length <= 32_768)
    requests[id]?.complete(value) ?: error("Stale credential operation")
  }

  fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
  fun decode(s: String): ByteArray = Base64.decode(s, Base64.NO_WRAP)
  fun sha(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
  fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

  /**
   * Uses the SHA-256 hex of the profile, so each profile maps to exactly one "uv" alias and one
   * "op" alias.
   */
  fun alias(profile: String, uv: Boolean): String {
    val digest = sha(profile.toByteArray())
    return "nyear.passkey.android.v1.${hex(digest)}.${if (uv) "uv" else "op"}"
  }

  fun keys(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  /**
   * Produces 72 bytes: the "ECS1" tag, 32 as a little-endian int, then X and Y as 32-byte
   * big-endian values.
   */
  fun publicBlob(key: PublicKey): ByteArray {
    val ec = key as ECPublicKey
    val x = ec.w.affineX
    val y = ec.w.affineY
    require(ec.params.curve.field.fieldSize == 256)
    val magic = "ECS1".toByteArray()
    val size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(32).array()
    // toByteArray can add a leading sign byte (33 bytes) or return fewer bytes; the code keeps the
    // last 32 and left-pads with zeros, so a 31-byte coordinate gets one zero prepended.
    fun fixed(value: BigInteger): ByteArray {
      val raw = value.toByteArray()
      require(raw.size <= 33)
      val trimmed = raw.takeLast(32).toByteArray()
      return ByteArray(32 - trimmed.size) + trimmed
    }
    return magic + size + fixed(x) + fixed(y)
  }

  fun signer(context: Context): String {
    val packageInfo = context.packageManager.getPackageInfo(
      context.packageName,
      PackageManager.GET_SIGNING_CERTIFICATES,
    )
    val information = packageInfo.signingInfo
    // Exactly one signer is required; the result is the hex SHA-256 of that signer's certificate.
    require(information != null && !information.hasMultipleSigners())
    val certificate = information.apkContentsSigners.single().toByteArray()
    return hex(sha(certificate))
  }

  fun verificationSignature(profile: String): Signature {
    // NONEwithECDSA signs its input without hashing it, so callers must pass the digest.
    val signature = Signature.getInstance("NONEwithECDSA")
    signature.initSign(keys().getKey(alias(profile, true), null) as PrivateKey)
    return signature
  }

  @Suppress("NewApi")
  @Synchronized
  fun observeCounter(session: Active, credential: ByteArray, data: ByteArray) {
    // Bytes 33 to 36 hold a big-endian unsigned counter; masking keeps 0xFFFFFFFF as 4294967295
    // rather than -1.
    require(data.size == 37 && (data[32].toInt() and 255) == 0x05)
    val counter = ByteBuffer.wrap(data, 33, 4).order(ByteOrder.BIG_ENDIAN)
      .int.toLong() and 0xFFFF_FFFFL
    val context = react!!
    val file = File(context.noBackupFilesDir, "nyear-passkey-counter-${hex(sha(credential))}")
    val store = AtomicFile(file)
    // A stored counter file takes precedence; the catalog's observedCounter is used only when no
    // file exists yet.
    val previous = if (store.baseFile.exists()) {
      String(store.openRead().use { it.readBytes() }, Charsets.US_ASCII).toLong()
    } else {
      session.catalog.getLong("observedCounter")
    }
    // The counter must strictly increase; an equal or lower value throws before anything is
    // written. @Synchronized serialises this read, compare and write.
    require(previous >= 0L && counter > previous)
    val output = store.startWrite()
    try {
      output.write(counter.toString().toByteArray(Charsets.US_ASCII))
      store.finishWrite(output)
    } catch (error: Throwable) {
      // failWrite discards the partial write, so the base file keeps its previous value.
      store.failWrite(output)
      throw error
    }
  }

  fun p1363(der: ByteArray): ByteArray {
    // Converts a DER SEQUENCE of two INTEGERs into 64-byte r||s. Because the length byte must
    // equal size minus 2, only short-form lengths pass.
    require(der.size in 8..72 && der[0] == 0x30.toByte() && (der[1].toInt() and 255) == der.size - 2)
    var offset = 2
    fun number(): ByteArray {
      require(der[offset++] == 0x02.toByte())
      val length = der[offset++].toInt() and 255
      // A negative first byte is rejected; a 33-byte integer must start with a zero pad byte,
      // which is dropped, so 00 80… becomes 32 bytes.
      require(length in 1..33 && offset + length <= der.size && der[offset] >= 0)
      var raw = der.copyOfRange(offset, offset + length)
      offset += length
      if (length == 33) {
        require(raw[0].toInt() == 0)
        raw = raw.copyOfRange(1, 33)
      }
      return ByteArray(32 - raw.size) + raw
    }
    val result = number() + number()
    // Any trailing bytes after s are rejected.
    require(offset == der.size)
    return result
  }
}
