/*
 * Pins one hardware browsing run to the best physical, non-VPN internet network and keeps a
 * foreground service alive while that run lasts; it also holds the Wi-Fi vault's STUN, signing and
 * key-wrapping helpers. JS calls start, which stops any earlier run, stores the new one, registers
 * a loss callback and starts the service. clear, a loss callback, task removal or connectionTick
 * end the run through stop. Only the current run can be stopped, so late events about an earlier
 * run do nothing. The passkey methods answer only for the profile of the current run.
 */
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
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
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
      // This parse only checks that transport is valid JSON, so a malformed string rejects before
      // any run exists. The string itself is stored, and passkeyTransport parses it again.
      JSONObject(transport)
      val manager = connectivityManager()
      // The best non-VPN internet network, by NetworkPriorityComparator's score.
      val network = manager.allNetworks.filter {
        val caps = manager.getNetworkCapabilities(it)
        caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
          caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
      }.sortedWith(NetworkPriorityComparator(manager)).firstOrNull() ?: error("No physical network")
      // start, clear and the @Synchronized stop share this monitor. The old run is stopped first,
      // so its callback is unregistered before the new one is registered.
      synchronized(this) {
        run?.let(::stop)
        // The callback gets a supplier of the current run rather than this run, so it sees
        // replacements.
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
      // Any throwable, including the "No physical network" error, rejects with this code.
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
    // The identity check keeps a stale callback or tick from ending a newer run that replaced this
    // one.
    if (this.run !== run) return
    this.run = null
    // unregisterNetworkCallback throws if the callback is not registered; runCatching keeps that
    // from skipping stopService.
    runCatching { connectivityManager().unregisterNetworkCallback(run.callback) }
    reactContext.stopService(serviceIntent())
    if (instance === this) instance = null
  }

  fun stopForTaskRemoval() {
    // This reads run without the lock; stop checks again under it.
    run?.let(::stop)
  }

  /**
   * Keeps the run only while its pinned network is still there.
   */
  fun connectionTick() {
    val current = run ?: return
    if (current.network !in connectivityManager().allNetworks) stop(current)
  }

  /**
   * Returns false when no run exists.
   */
  fun passkeyLease(profile: String): Boolean = run?.profile == profile

  fun passkeyTransport(profile: String): JSONObject {
    val current = run
    require(current != null && current.profile == profile)
    // Each call returns a new JSONObject. The require above throws IllegalArgumentException when
    // there is no run or it serves another profile.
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

// Maps the coordinator port to the STUN servers allowed for it on the given address.
fun approvedHardwareStun(coordinatorPort: Int, advertised: List<String>?, address: String): List<String> =
  when (coordinatorPort) {
    9462 -> advertised?.takeIf { it.size <= 1 && it.all { value -> value == "stun:api.vendor.example:9463" } }
      ?.map { "stun:$address:9463" } ?: throw IllegalArgumentException("Failed requirement.")
    // The advertised list is ignored for this port.
    9452 -> listOf("stun:$address:9451")
    else -> error("Unapproved discovery endpoint")
  }

fun wifiVaultSignPossession(
  challenge: WifiVaultPossessionChallenge,
  publicSpki: ByteArray,
  privatePkcs8: ByteArray,
): ByteArray {
  val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicSpki)) as ECPublicKey
  val privateKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(privatePkcs8)) as ECPrivateKey
  val curve = AlgorithmParameters.getInstance("EC").run {
    init(ECGenParameterSpec("secp256r1"))
    getParameterSpec(ECParameterSpec::class.java)
  }
  // ECParameterSpec fields are compared one by one, so a key only passes when it is on P-256.
  require(publicKey.params.curve == curve.curve && publicKey.params.generator == curve.generator && publicKey.params.order == curve.order && publicKey.params.cofactor == curve.cofactor)
  require(privateKey.params.curve == curve.curve && privateKey.params.generator == curve.generator && privateKey.params.order == curve.order && privateKey.params.cofactor == curve.cofactor)
  // Re-encoding must give back the input bytes, which rejects non-canonical encodings.
  require(publicKey.encoded.contentEquals(publicSpki) && privateKey.encoded.contentEquals(privatePkcs8))
  val publicSpkiSha256 = MessageDigest.getInstance("SHA-256").digest(publicSpki)
    .joinToString("") { "%02x".format(it) }
  // The hex digest is lowercase, so the challenge's value must be lowercase too to match.
  require(publicSpkiSha256 == challenge.scope.phoneSpkiSha256)
  val payload = "VENDOR-GATEWAY-WIFI-VAULT-CLIENT-PROOF/1\n".toByteArray() + challenge.canonicalBytes()
  val signature = Signature.getInstance("SHA256withECDSA").apply {
    initSign(privateKey)
    update(payload)
  }.sign()
  // A DER ECDSA signature over P-256 is at most 72 bytes.
  require(signature.size in 8..72)
  Signature.getInstance("SHA256withECDSA").apply {
    initVerify(publicKey)
    // Verifying with the public key proves that the two keys belong to the same pair.
    update(payload)
  }.verify(signature).let { require(it) }
  return signature
}

fun wifiVaultSeal(scope: WifiVaultAuthorityScope, key: ByteArray, wrappingKey: SecretKey): ByteArray {
  require(key.size == 32)
  val secret = key.copyOf()
  return try {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
      // No IV is passed, so the provider generates a fresh one for each seal.
      init(Cipher.ENCRYPT_MODE, wrappingKey)
      require(iv.size == 12)
      updateAAD(scope.canonicalBytes())
    }
    // Output is 12 IV bytes, 32 ciphertext bytes and a 16-byte tag, 60 in total.
    cipher.iv + cipher.doFinal(secret)
  } finally {
    // Only the copy is zeroed; the caller still owns key.
    secret.fill(0)
  }
}

fun wifiVaultUnseal(scope: WifiVaultAuthorityScope, sealed: ByteArray, wrappingKey: SecretKey): ByteArray {
  // 60 bytes is exactly the layout that wifiVaultSeal produces.
  require(sealed.size == 60)
  val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
    init(Cipher.DECRYPT_MODE, wrappingKey, GCMParameterSpec(128, sealed.copyOfRange(0, 12)))
    // A different scope changes the AAD, so doFinal throws AEADBadTagException.
    updateAAD(scope.canonicalBytes())
  }
  val secret = cipher.doFinal(sealed.copyOfRange(12, sealed.size))
  require(secret.size == 32)
  return secret
}
