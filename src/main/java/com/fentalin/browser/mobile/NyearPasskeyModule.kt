/*
 * Bridges JavaScript to Android Keystore for a per-profile pair of hardware-backed P-256 signing
 * keys. enrollment runs on a single worker thread: it creates or reuses both keys, checks where
 * they are stored and how they are protected, and returns their public keys and certificate chains
 * as JSON. activate then compares a catalog against those stored keys and installs an Active
 * record in the shared NyearPasskeyRuntime state, so it only succeeds after a matching enrollment.
 * reply and waitOperation hand work to that runtime, and invalidate clears it.
 */
package com.fentalin.browser.mobile

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.util.Log
import androidx.credentials.CredentialManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.fentalin.browser.mobile.NyearPasskeyRuntime.Active
import com.fentalin.browser.mobile.NyearPasskeyRuntime.alias
import com.fentalin.browser.mobile.NyearPasskeyRuntime.b64
import com.fentalin.browser.mobile.NyearPasskeyRuntime.clear
import com.fentalin.browser.mobile.NyearPasskeyRuntime.decode
import com.fentalin.browser.mobile.NyearPasskeyRuntime.keys
import com.fentalin.browser.mobile.NyearPasskeyRuntime.publicBlob
import com.fentalin.browser.mobile.NyearPasskeyRuntime.signer
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class NyearPasskeyModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * One thread runs enrollment calls one after another, so the alias check and key generation
   * cannot interleave between calls.
   */
  private val worker = Executors.newSingleThreadExecutor()

  init {
    // The runtime is shared, so each newly built module replaces the context stored there.
    NyearPasskeyRuntime.react = context
  }

  override fun getName() = "NyearPasskey"

  @ReactMethod
  fun waitOperation(id: String, promise: Promise) = NyearPasskeyRuntime.waitOperation(id, promise)

  @ReactMethod
  fun enrollment(profile: String, challenge: String, promise: Promise) = worker.execute {
    try {
      // Every failed require throws, and the catch below turns that into a promise rejection.
      require(Build.VERSION.SDK_INT >= 34)
      require(profile.matches(Regex("[A-Za-z0-9._-]{1,128}")))
      val serverChallenge = decode(challenge)
      // The challenge must decode to exactly 32 bytes.
      require(serverChallenge.size == 32)
      val keyStore = keys()
      val output = JSONObject()
        .put("version", 1)
        .put("challenge", challenge)
        .put("packageName", context.packageName)
        .put("signerSha256", signer(context))
      // false: operation key, true: key that requires user verification on every use
      for (role in listOf(false, true)) {
        val alias = alias(profile, role)
        // An existing key is kept as it is, so its attestation chain carries the challenge from
        // the call that first created it.
        if (!keyStore.containsAlias(alias)) {
          val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(serverChallenge)
          // A validity of 0 seconds means the verification key needs strong biometric or
          // device-credential authentication for every use.
          if (role) builder.setUserAuthenticationRequired(true).setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
          KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(builder.build())
            generateKeyPair()
          }
        }
        val key = keyStore.getKey(alias, null) as PrivateKey
        val info = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java)
        // Keys stored only in software are rejected; only TEE or StrongBox storage is accepted.
        require(info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT || info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX)
        // Checks that the stored key's authentication setting matches its role, including reused
        // keys.
        require(info.isUserAuthenticationRequired == role && (!role || info.userAuthenticationValidityDurationSeconds == 0))
        val prefix = if (role) "verification" else "operation"
        output.put("${prefix}Key", b64(publicBlob(keyStore.getCertificate(alias).publicKey)))
          .put("${prefix}Chain", JSONArray(keyStore.getCertificateChain(alias).map { b64(it.encoded) }))
      }
      promise.resolve(output.toString())
    } catch (error: Throwable) {
      // Only the exception class name is logged.
      Log.w(TAG, "ANDROID_PASSKEY_enrollment:${error.javaClass.simpleName}")
      promise.reject("ANDROID_PASSKEY_ENROLLMENT", "手机安全密钥登记未完成。")
    }
  }

  @ReactMethod
  fun activate(profile: String, catalog: String, expires: Double, promise: Promise) {
    try {
      val value = JSONObject(catalog)
      val keyStore = keys()
      // The catalog must name this profile, this app's package and this app's signer digest.
      require(value.getString("profileId") == profile && value.getString("signerSha256") == signer(context) && value.getString("packageName") == context.packageName)
      for (role in listOf(false, true)) {
        val bundled = decode(value.getString(if (role) "verificationKey" else "operationKey"))
        // If a key is missing, getCertificate yields null and the failure goes to the catch.
        // Otherwise each bundled public key must equal the stored one, compared with
        // MessageDigest.isEqual.
        require(MessageDigest.isEqual(bundled, publicBlob(keyStore.getCertificate(alias(profile, role)).publicKey)))
      }
      // expires is in epoch milliseconds and must fall within the next five minutes, for example
      // now=1000000 allows 1000001 through 1300000.
      require(expires > System.currentTimeMillis() && expires <= System.currentTimeMillis() + 300000)
      // Earlier runtime state is cleared before the new activation takes its place.
      clear()
      // Each activation gets a new random UUID string.
      NyearPasskeyRuntime.active = Active(profile, value, UUID.randomUUID().toString(), expires.toLong())
      Log.i(TAG, "ANDROID_PASSKEY_activated")
      promise.resolve(null)
    } catch (error: Throwable) {
      Log.w(TAG, "ANDROID_PASSKEY_activation:${error.javaClass.simpleName}")
      promise.reject("ANDROID_PASSKEY_CONFIG", "手机与板卡的密钥认证身份不匹配。")
    }
  }

  @ReactMethod
  fun reply(id: String, token: String, value: String, promise: Promise) = try {
    // Any failure in the runtime reply is reported to JavaScript as a stale request.
    NyearPasskeyRuntime.reply(id, token, value)
    promise.resolve(null)
  } catch (_: Throwable) {
    promise.reject("ANDROID_PASSKEY_STALE", "密钥请求已取消。")
  }

  @ReactMethod fun settings(promise: Promise) { context.runOnUiQueueThread {
    try {
      require(Build.VERSION.SDK_INT >= 34)
      CredentialManager.create(context).createSettingsPendingIntent().send()
      promise.resolve(null)
    } catch (_: Throwable) { promise.reject("ANDROID_PASSKEY_SETTINGS", "请在系统的密码与通行密钥设置中启用 NBrowser。") }
  } }

  /**
   * The runtime is cleared first, then shutdownNow interrupts any enrollment still running on the
   * worker.
   */
  override fun invalidate() { NyearPasskeyRuntime.clear(); worker.shutdownNow(); super.invalidate() }

  companion object { private const val TAG = "NyearPasskey" }
}
