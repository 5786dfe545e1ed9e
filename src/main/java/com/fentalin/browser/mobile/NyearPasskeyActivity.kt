/*
 * Serves one system request for a passkey by relaying it through a native helper process and
 * returning a WebAuthn assertion. The worker thread checks the caller, origin and request JSON
 * against the live profile's catalog, signs a CBOR request with a keystore key and fetches a scope
 * from the runtime API. It then starts the helper on a validated non-VPN network and trades
 * length-prefixed JSON frames with it in a fixed order: configuration, grant-requested, grant,
 * verify, proof and assertion. The owner proof comes from a biometric or device-credential prompt
 * on the main thread and reaches the waiting worker through a CompletableFuture. Any exception,
 * timeout or cancellation ends in a cancellation result.
 */
package com.fentalin.browser.mobile

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.widget.TextView

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.provider.CallingAppInfo
import androidx.credentials.provider.PendingIntentHandler
import androidx.fragment.app.FragmentActivity

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.Inet4Address
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * The worker and main threads share the volatile cancelled flag; fail and onDestroy set it, and
 * each blocking step checks it so late results are dropped.
 */
class NyearPasskeyActivity : FragmentActivity() {
    /**
     * A single thread runs the whole blocking exchange in run, off the main thread; shutdownNow in
     * onDestroy interrupts it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    @Volatile var cancelled = false
    /**
     * The last step reached; it is used only in the failure log line, to show where an operation
     * stopped.
     */
    @Volatile private var phase = "request"
    /**
     * Kept so onDestroy can cancel the future and release a worker blocked in get.
     */
    private var proof: CompletableFuture<ByteArray>? = null
    private var biometric: BiometricPrompt? = null
    private var child: Process? = null
    /**
     * The token from beginOperation; onDestroy passes it to endOperation and clears it.
     */
    private var keepAlive: NyearPasskeyRuntime.KeepAlive? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // FLAG_SECURE keeps this window out of screenshots and recent-apps previews.
        super.onCreate(savedInstanceState); window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(TextView(this).apply { text = ""; textSize = 20f; setPadding(32, 48, 32, 32) })
        // Overall deadline: 85 seconds after creation the activity fails unless it is already
        // finishing; onDestroy removes this callback.
        ui.postDelayed({ if (!isFinishing) fail() }, 85_000)
        // If beginOperation throws, fail finishes the activity and the return keeps the worker
        // from starting.
        runCatching { keepAlive = NyearPasskeyRuntime.beginOperation() }
            .onFailure { fail(); return }
        worker.execute {
            // Any exception from run, including failed require checks, is logged only as the phase
            // and the exception's class name before fail runs on the main thread.
            runCatching { run() }.onFailure {
                Log.w("NyearPasskey", "ANDROID_PASSKEY_operation:$phase:${it::class.java.simpleName}")
                ui.post { fail() }
            }
        }
    }

    private fun run() {
        // The request must carry the live profile's session token; savedRequestUnused only checks
        // the cancelled flag.
        val s = NyearPasskeyRuntime.live() ?: error("No active Profile"); require(intent.getStringExtra("session") == s.token && savedRequestUnused())
        val request = PendingIntentHandler.retrieveProviderGetCredentialRequest(intent) ?: error("No system request")
        // single() throws unless there is exactly one option, so requests with several options
        // fail.
        val option = request.credentialOptions.single() as? GetPublicKeyCredentialOption ?: error("Public key request required")
        // origin throws unless the caller's package and signer are approved; the browser's client
        // data hash must be exactly 32 bytes.
        val origin = origin(request.callingAppInfo, s); require(matches(option.requestJson, s)); val hash = option.clientDataHash ?: error("Browser client data hash required"); require(hash.size == 32)
        val credentialId = NyearPasskeyRuntime.decode(s.catalog.getString("credentialId"))
        val authData = cbor(s.catalog.getString(""), credentialId, hash)
        val signature = Signature.getInstance("").apply { initSign(NyearPasskeyRuntime.keys().getKey(NyearPasskeyRuntime.alias(s.profile, false), null) as PrivateKey); update(authData) }.sign()
        // Each operation gets a fresh random 16-byte transaction, stored as unsigned ints: the
        // byte -1 becomes 255. This one object is sent to both API calls, and its fields are
        // repeated in the helper's configuration.
        val signedRequest = JSONObject().put("clientId", s.catalog.getString("clientId")).put("transaction", JSONArray(ByteArray(16).also(SecureRandom()::nextBytes).map { it.toInt() and 255 })).put("cbor", NyearPasskeyRuntime.b64(authData)).put("nativeSignature", NyearPasskeyRuntime.b64(NyearPasskeyRuntime.p1363(signature)))
        phase = "context"; val context = NyearPasskeyRuntime.api(s, "context", signedRequest); require(!cancelled); val scope = context.getJSONObject("scope")
        // The server's scope must name exactly this profile, device and client.
        require(scope.getString("profile") == s.profile && scope.getString("device") == s.catalog.getString("deviceId") && scope.getString("client") == s.catalog.getString("clientId"))
        phase = "physical-network"
        val m = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Validated non-VPN Wi-Fi or cellular networks, Wi-Fi first
        val network = (listOfNotNull(m.activeNetwork) + m.allNetworks.toList()).distinct().filter { val c = m.getNetworkCapabilities(it); c?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) == true && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) }.sortedByDescending { if (m.getNetworkCapabilities(it)!!.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 1 else 0 }.firstOrNull() ?: error("No physical network")
        val iface = m.getLinkProperties(network)?.interfaceName ?: error("No physical interface")
        // The catalog coordinator must be host:port with this fixed host; only the text after the
        // last colon is reused, as the port.
        val coordinator = s.catalog.getString("coordinator"); require(coordinator.startsWith("coordinator.example:"))
        // Resolving through the chosen network makes the DNS lookup use it; first throws
        // NoSuchElementException if no IPv4 address that is neither loopback nor link-local is
        // returned.
        val endpoint = network.getAllByName("coordinator.example").filterIsInstance<Inet4Address>().first { !it.isLoopbackAddress && !it.isLinkLocalAddress }.hostAddress
        val transport = NyearHardwareBrowser.instance!!.passkeyTransport(s.profile)
        // The PKCS#8 bytes are wrapped as PEM in 64-character base64 lines, then the decoded array
        // is zeroed.
        val key = NyearPasskeyRuntime.decode(transport.getString("privateKeyPkcs8")); val pem = "" + NyearPasskeyRuntime.b64(key).chunked(64).joinToString("\n") + "\n-----END PRIVATE KEY-----\n"; key.fill(0)
        val helper = File(applicationInfo.nativeLibraryDir, "libnyear_passkey.so"); require(helper.isFile)
        phase = "helper-start"; child = ProcessBuilder(helper.absolutePath).start()
        // The first frame is the helper's full configuration. It passes the network handle and
        // interface name so the helper can bind to the same network, and nests the server scope
        // and expiry under Pair.
        send(JSONObject().put("version", 1).put("Coordinator", "$endpoint:${coordinator.substringAfterLast(':')}").put("RelayName", s.catalog.getString("relayName")).put("RelayPin", s.catalog.getString("relayPin")).put("BoardName", s.catalog.getString("boardName")).put("", NyearPasskeyRuntime.b64(s.catalog.getString("").toByteArray())).put("Certificate", NyearPasskeyRuntime.b64(s.catalog.getString("certificatePem").toByteArray())).put("Key", NyearPasskeyRuntime.b64(pem.toByteArray())).put("Pair", JSONObject().put("scope", scope).put("boardPin", s.catalog.getString("boardPin")).put("clientPin", s.catalog.getString("clientPin")).put("expiresAt", context.getLong("expiresAt"))).put("STUN", s.catalog.getJSONArray("stun")).put("AndroidNetwork", network.networkHandle).put("AndroidInterface", iface).put("Issuer", s.catalog.getString("issuer")).put("OperationKey", s.catalog.getString("operationKey")).put("VerificationKey", s.catalog.getString("verificationKey")).put("CredentialID", s.catalog.getString("credentialId")).put("CredentialPublicKey", s.catalog.getString("credentialPublicKey")).put("", s.catalog.getString("")).put("Request", JSONObject().put("Transaction", signedRequest.getJSONArray("transaction")).put("CBOR", signedRequest.getString("cbor")).put("NativeSignature", signedRequest.getString("nativeSignature"))))
        phase = "pairing"
        // The helper must answer grant-requested with a scope identical to the server's: the same
        // number of keys and equal values for every key.
        val requested = read(); require(requested.getString("type") == "grant-requested"); val requestedScope = requested.getJSONObject("scope")
        require(requestedScope.length() == scope.length() && scope.keys().asSequence().all { requestedScope.get(it) == scope.get(it) })
        phase = "grant"
        // The grant is fetched only after the helper has confirmed the scope, and is then
        // forwarded as a frame.
        val grant = NyearPasskeyRuntime.api(s, "grant", signedRequest).getJSONObject("grant"); send(grant)
        phase = "board-prepare"
        // The === reference check fails if the profile session was replaced or ended while the
        // helper worked.
        val prepared = read(); require(prepared.getString("type") == "verify" && NyearPasskeyRuntime.live() === s)
        val digest = NyearPasskeyRuntime.decode(prepared.getString("digest")); require(digest.size == 32)
        // expiresAt comes in seconds. With now at 1,000,000 ms, 1020 becomes 1,020,000 ms, 20 s
        // ahead, and is accepted; 1040 would be 40 s ahead and fail the 32-second limit.
        val expiresAt = prepared.getLong("expiresAt") * 1000; require(expiresAt > System.currentTimeMillis() && expiresAt <= System.currentTimeMillis() + 32_000)
        val pending = CompletableFuture<ByteArray>(); proof = pending
        phase = "owner-verification"; ui.post { authenticate(s, digest, pending) }
        // The wait is bounded by the time left before expiry, at least 1 ms. A timeout, or a
        // failure from the prompt surfacing as ExecutionException, goes to the failure handler.
        val verifiedProof = pending.get((expiresAt - System.currentTimeMillis()).coerceAtLeast(1), TimeUnit.MILLISECONDS)
        require(!cancelled && NyearPasskeyRuntime.live() === s); send(JSONObject().put("Proof", NyearPasskeyRuntime.b64(verifiedProof)))
        phase = "board-receipt"
        val received = read(); require(received.getString("type") == "assertion" && NyearPasskeyRuntime.live() === s)
        val receipt = received.getJSONObject("receipt")
        // isEqual compares the receipt's credential id in constant time.
        require(MessageDigest.isEqual(NyearPasskeyRuntime.decode(receipt.getString("CredentialID")), credentialId))
        val receiptAuth = NyearPasskeyRuntime.decode(receipt.getString("AuthenticatorData"))
        // The receipt's authenticator data is handed to the runtime with the credential id before
        // any response is built; an exception there aborts the operation.
        NyearPasskeyRuntime.observeCounter(s, credentialId, receiptAuth)
        // clientDataJSON is built here from the request's challenge and the approved origin; the
        // other fields are copied from the receipt. All are base64url without padding.
        val response = JSONObject().put("", url64(credentialId)).put("rawId", url64(credentialId)).put("type", "public-key").put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject()).put("response", JSONObject().put("clientDataJSON", url64(JSONObject().put("type", "webauthn.get").put("challenge", JSONObject(option.requestJson).getString("challenge")).put("origin", origin).put("crossOrigin", false).toString().toByteArray())).put("authenticatorData", url64(NyearPasskeyRuntime.decode(receipt.getString("AuthenticatorData")))).put("signature", url64(NyearPasskeyRuntime.decode(receipt.getString("Signature")))).put("userHandle", url64(NyearPasskeyRuntime.decode(receipt.getString("UserHandle")))))
        // Delivery runs on the main thread and checks cancellation and the session again, since
        // either can change before this post runs.
        ui.post {
            if (cancelled || NyearPasskeyRuntime.live() !== s) {
                fail()
                return@post
            }
            val result = Intent()
            PendingIntentHandler.setGetCredentialResponse(
                result,
                GetCredentialResponse(PublicKeyCredential(response.toString())),
            )
            Log.i("NyearPasskey", "ANDROID_PASSKEY_receipt-verified")
            setResult(RESULT_OK, result)
            finish()
        }
    }

    /**
     * True only while the operation has not been cancelled.
     */
    private fun savedRequestUnused() = !cancelled

    /**
     * Runs on the main thread for BiometricPrompt. The CryptoObject wraps the profile's
     * verification signature, which becomes usable to sign only after the OS confirms the owner.
     * The pending future completes on success, on error, or when setup throws.
     */
    private fun authenticate(s: NyearPasskeyRuntime.Active, digest: ByteArray, pending: CompletableFuture<ByteArray>) {
        runCatching {
            require(!cancelled && NyearPasskeyRuntime.live() === s); val cryptoSignature = NyearPasskeyRuntime.verificationSignature(s.profile)
            val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    runCatching {
                        require(!cancelled && NyearPasskeyRuntime.live() === s)
                        // Signs the helper's 32-byte digest with the unlocked signature and
                        // completes the future with its P1363 form; a missing crypto object counts
                        // as a failure.
                        result.cryptoObject?.signature?.let { it.update(digest); pending.complete(NyearPasskeyRuntime.p1363(it.sign())) }
                            ?: error("No OS-bound signature")
                    }.onFailure(pending::completeExceptionally)
                }

                // Every error code, including a user cancel, fails the future, which makes the
                // worker's wait throw.
                override fun onAuthenticationError(code: Int, error: CharSequence) {
                    pending.completeExceptionally(IllegalStateException("Owner authentication cancelled"))
                }
            }).also { biometric = it }
            // Accepts strong biometrics or the device PIN, pattern or password.
            val info = BiometricPrompt.PromptInfo.Builder().setTitle("").setSubtitle(s.catalog.getString("displayName"))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL).build()
            Log.i("NyearPasskey", "ANDROID_PASSKEY_owner-verification")
            prompt.authenticate(info, BiometricPrompt.CryptoObject(cryptoSignature))
        }.onFailure { pending.completeExceptionally(it) }
    }

    // Frames to the helper are a 4-byte length followed by UTF-8 JSON
    private fun send(value: JSONObject) { val raw = value.toString().replace("\\/", "/").toByteArray(); require(raw.size in 1..32_768); val output = child!!.outputStream; DataOutputStream(output).run { writeInt(raw.size); write(raw); flush() } }
    /**
     * Blocks for a 4-byte big-endian length and then exactly that many bytes; lengths outside
     * 1..32768 are rejected, and an early end of stream throws EOFException.
     */
    private fun read(): JSONObject { val stream = DataInputStream(child!!.inputStream); val length = stream.readInt(); require(length in 1..32_768); val raw = ByteArray(length); stream.readFully(raw); return JSONObject(String(raw)) }
    /**
     * Runs its body once, guarded by isFinishing; the cancellation exception travels inside the
     * result intent, so the code is RESULT_OK.
     */
    private fun fail() { if (!isFinishing) { cancelled = true; setResult(RESULT_OK, Intent().also { PendingIntentHandler.setGetCredentialException(it, GetCredentialCancellationException("")) }); finish() } }
    /**
     * The flag is set first so running checks fail. Then the future and prompt are cancelled, the
     * helper is killed to end blocked reads, the worker is interrupted, queued callbacks including
     * the deadline are dropped, and the keepAlive is released.
     */
    override fun onDestroy() { cancelled = true; proof?.cancel(true); biometric?.cancelAuthentication(); child?.destroy(); worker.shutdownNow(); ui.removeCallbacksAndMessages(null); keepAlive?.let(NyearPasskeyRuntime::endOperation); keepAlive = null; super.onDestroy() }

    companion object {
        /**
         * The caller's package must match the catalog. The signer digest is put in colon-separated
         * uppercase hex (ab12cd becomes AB:12:CD) inside a one-app allowlist passed to getOrigin;
         * a null origin is treated as a failure.
         */
        internal fun origin(info: CallingAppInfo, s: NyearPasskeyRuntime.Active): String {
            require(info.packageName == s.catalog.getString("packageName")) { Log.w("NyearPasskey", "ANDROID_PASSKEY_origin:caller-rejected"); "Caller not approved" }
            val fingerprint = s.catalog.getString("signerSha256").chunked(2).joinToString(":").uppercase(Locale.ROOT)
            val options = JSONObject().put("apps", JSONArray().put(JSONObject().put("type", "android").put("info", JSONObject().put("package_name", info.packageName).put("signatures", JSONArray().put(JSONObject().put("build", "release").put("cert_fingerprint_sha256", fingerprint))))))
            val raw = runCatching { info.getOrigin(options.toString()) }.getOrElse { Log.w("NyearPasskey", "ANDROID_PASSKEY_origin:signer-api:${it::class.java.simpleName}"); throw it }
                ?: run { Log.w("NyearPasskey", "ANDROID_PASSKEY_origin:missing"); error("Browser origin required") }
            val approved = (0 until s.catalog.getJSONArray("origins").length()).map { s.catalog.getJSONArray("origins").getString(it) }.firstOrNull {
                it.startsWith("https://") && (raw == it || raw == "$it/")
            } ?: run { Log.w("NyearPasskey", "ANDROID_PASSKEY_origin:not-approved"); throw IllegalArgumentException("Origin not approved") }
            Log.i("NyearPasskey", "ANDROID_PASSKEY_origin:${if (raw == approved) "serialized" else "chromium-root"}")
            return approved
        }

        /**
         * The input must be 1 to 1400 characters and match the pattern; re-encoding must reproduce
         * it exactly, so padded or otherwise non-canonical forms are rejected.
         */
        fun url64(s: String): ByteArray { require(s.length in 1..1400 && s.matches(Regex(""))); return Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP).also { require(url64(it) == s) } }
        /**
         * URL-safe alphabet, with no padding and no line breaks.
         */
        fun url64(b: ByteArray): String = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        internal fun matches(raw: String, s: NyearPasskeyRuntime.Active): Boolean = matchFailure(raw, s) == null

        /**
         * Returns null when the request is acceptable, or else a short reason. Checks run in
         * order: total size, a field that must equal the catalog's, a decoded challenge of 16 to
         * 1024 bytes, and no non-empty extensions. A missing or empty allowCredentials passes;
         * more than 32 entries fail; otherwise one public-key entry must match the catalog
         * credential id. A malformed challenge throws instead of returning a reason.
         */
        internal fun matchFailure(raw: String, s: NyearPasskeyRuntime.Active): String? {
            if (raw.length > 16_384) return "request-size"
            val request = JSONObject(raw)
            if (request.getString("") != s.catalog.getString("")) return ""
            if (url64(request.getString("challenge")).size !in 16..1024) return "challenge-size"
            if (request.has("extensions") && request.getJSONObject("extensions").length() != 0) return "extensions"
            val allow = request.optJSONArray("allowCredentials") ?: return null
            if (allow.length() == 0) return null
            if (allow.length() > 32) return "credential-count"
            val credentialId = NyearPasskeyRuntime.decode(s.catalog.getString("credentialId"))
            return if ((0 until allow.length()).any {
                    allow.getJSONObject(it).let { item ->
                        item.getString("type") == "public-key" &&
                            MessageDigest.isEqual(url64(item.getString("")), credentialId)
                    }
                }) null else "credential-id"
        }

        /**
         * item puts the length into the header: major plus size below 24, major plus 24 and one
         * length byte below 256, else major plus 25 and two big-endian bytes. A 32-byte hash under
         * 0x40 starts 0x58 0x20; a 10-byte rp under 0x60 starts 0x6A.
         */
        fun cbor(rp: String, id: ByteArray, hash: ByteArray): ByteArray {
            // CBOR header for the given major type and length, followed by the bytes
            fun item(major: Int, value: ByteArray): ByteArray = (if (value.size < 24) byteArrayOf((major + value.size).toByte()) else if (value.size < 256) byteArrayOf((major + 24).toByte(), value.size.toByte()) else byteArrayOf((major + 25).toByte(), (value.size shr 8).toByte(), value.size.toByte())) + value
            // 0xA4 opens a CBOR map of four pairs, and 0x01 is its first key, the unsigned integer
            // 1.
            return byteArrayOf(0xA4.toByte(), 0x01) + item(0x60, rp.toByteArray()) + byteArrayOf() + item(0x40, hash) + byteArrayOf() + item(0x40, id) + byteArrayOf() + "public-key".toByteArray() + byteArrayOf()
        }
    }
}
