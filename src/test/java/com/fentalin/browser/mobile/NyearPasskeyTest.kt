/*
 * Robolectric tests for the passkey path. NyearPasskeyModule enrolls per-profile keystore keys and
 * activates a catalog into NyearPasskeyRuntime, whose state the tests read directly. A session
 * there is live only while a NyearHardwareBrowser run serves the same profile. Other tests drive
 * NyearCredentialProvider and NyearPasskeyActivity with platform credential requests and check the
 * runtime's byte helpers: counters, DER to fixed-size signatures, public key blobs and aliases.
 * tearDown clears the runtime and any run so no state crosses tests.
 */
package com.fentalin.browser.mobile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.view.WindowManager
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.security.keystore.KeyInfo
import androidkeystore.AndroidKeyStoreProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReactApplicationContext
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NyearPasskeyTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var context: ReactApplicationContext
  private lateinit var module: NyearPasskeyModule

  @Before
  fun setUp() {
    // The OS's part: the keystore hardware and the package's signing certificate.
    AndroidKeyStoreProvider.install()
    // Deleting every alias first makes enrollment start from an empty keystore in each test.
    NyearPasskeyRuntime.keys().run { aliases().toList().forEach(::deleteEntry) }
    // Enrollment reports this signer's digest, hex(sha(certificate)), as signerSha256.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    context = (app as ReactApplication).reactNativeHost.currentReactContext!!
    module = context.getNativeModule("NyearPasskey") as NyearPasskeyModule
    // With no networks, a board run can start only after startBoard offers one.
    shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).clearAllNetworks()
  }

  @After
  fun tearDown() {
    NyearPasskeyRuntime.clear()
    // instance is non-null only while a run is current, so this stops any run a test left.
    NyearHardwareBrowser.instance?.clear(RecordingPromise())
  }

  private fun enroll(profile: String, challenge: String) = RecordingPromise().also { module.enrollment(profile, challenge, it) }.await()

  private fun enrolled(profile: String) = JSONObject(enroll(profile, challenge(1)).value as String)

  /**
   * The default expiry is a minute ahead; activateChecksCatalogAndExpiry shows that 400 seconds
   * ahead is refused.
   */
  private fun activate(profile: String, catalog: JSONObject, expires: Long = System.currentTimeMillis() + 60_000) =
    RecordingPromise().also { module.activate(profile, catalog.toString(), expires.toDouble(), it) }

  @Test
  fun enrollmentMakesTwoAttestedKeysAndKeepsThem() {
    val first = enrolled("store-1")
    assertEquals(app.packageName, first.getString("packageName"))
    assertEquals(NyearPasskeyRuntime.hex(NyearPasskeyRuntime.sha(certificate)), first.getString("signerSha256"))
    val keys = NyearPasskeyRuntime.keys()
    // Role false is the operation key and true the verification key. The loop checks each one's
    // chain, public key blob and keystore entry.
    for ((role, prefix) in listOf(false to "operation", true to "verification")) {
      val chain = first.getJSONArray("${prefix}Chain")
      val leaf = parse(chain.getString(0))
      assertEquals(2, chain.length())
      // The leaf's extension at this OID must contain the 32 bytes of challenge(1), each 0x01.
      // ISO-8859-1 maps each byte to one char, so contains works on the raw bytes.
      assertTrue(String(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17"), Charsets.ISO_8859_1).contains(String(ByteArray(32) { 1 }, Charsets.ISO_8859_1)))
      assertEquals(first.getString("${prefix}Key"), NyearPasskeyRuntime.b64(NyearPasskeyRuntime.publicBlob(leaf.publicKey)))
      val key = keys.getKey(NyearPasskeyRuntime.alias("store-1", role), null) as PrivateKey
      // Only the verification key needs user authentication; the operation key does not.
      assertEquals(role, KeyFactory.getInstance("EC", "AndroidKeyStore").getKeySpec(key, KeyInfo::class.java).isUserAuthenticationRequired)
    }
    // A second enrollment keeps the keys, and their chains keep the first challenge.
    val again = JSONObject(enroll("store-1", challenge(2)).value as String)
    assertEquals(first.getString("verificationKey"), again.getString("verificationKey"))
    assertEquals(first.getJSONArray("operationChain").getString(0), again.getJSONArray("operationChain").getString(0))
    // Another profile gets its own operation key.
    assertNotEquals(first.getString("operationKey"), enrolled("store-2").getString("operationKey"))
  }

  @Test
  fun enrollmentRejectsBadProfileChallengeAndOldSdk() {
    // Refused: a profile with a space, an empty profile, a 31-byte challenge, and any enrollment
    // under onSdk(33).
    assertEquals("ANDROID_PASSKEY_ENROLLMENT", enroll("store 1", challenge(1)).code)
    assertEquals("ANDROID_PASSKEY_ENROLLMENT", enroll("", challenge(1)).code)
    assertEquals("ANDROID_PASSKEY_ENROLLMENT", enroll("store-1", NyearPasskeyRuntime.b64(ByteArray(31))).code)
    onSdk(33) { assertEquals("ANDROID_PASSKEY_ENROLLMENT", enroll("store-1", challenge(1)).code) }
    // A refused enrollment leaves no key behind in the keystore.
    assertFalse(NyearPasskeyRuntime.keys().aliases().hasMoreElements())
  }

  @Test
  fun activateChecksCatalogAndExpiry() {
    val catalog = catalog("store-1", enrolled("store-1"))
    val other = catalog("store-2", enrolled("store-2"))
    val now = System.currentTimeMillis()
    // Each call breaks one match. The cases are keys enrolled for another profile, those keys
    // relabeled store-1, a changed signer digest, an expiry one millisecond past, an expiry 400
    // seconds ahead, and store-3 naming keys that belong to store-1.
    assertEquals("ANDROID_PASSKEY_CONFIG", activate("store-1", other).code)
    assertEquals("ANDROID_PASSKEY_CONFIG", activate("store-1", JSONObject(other.toString()).put("profileId", "store-1")).code)
    assertEquals("ANDROID_PASSKEY_CONFIG", activate("store-1", JSONObject(catalog.toString()).put("signerSha256", "00")).code)
    assertEquals("ANDROID_PASSKEY_CONFIG", activate("store-1", catalog, now - 1).code)
    assertEquals("ANDROID_PASSKEY_CONFIG", activate("store-1", catalog, now + 400_000).code)
    assertEquals("ANDROID_PASSKEY_CONFIG", activate("store-3", catalog("store-3", enrolled("store-1"))).code)
    // None of the refusals left a session active.
    assertNull(NyearPasskeyRuntime.active)
    assertTrue(activate("store-1", catalog).settled)
    val first = NyearPasskeyRuntime.active!!
    assertEquals("store-1", first.profile)
    // Activating another profile replaces the session and issues a fresh token.
    assertNull(activate("store-2", other).code)
    assertEquals("store-2", NyearPasskeyRuntime.active!!.profile)
    assertNotEquals(first.token, NyearPasskeyRuntime.active!!.token)
  }

  @Test
  fun availabilityFollowsSessionExpiryAndBoard() {
    assertEquals("inactive", NyearPasskeyRuntime.availability())
    val catalog = catalog("store-1", enrolled("store-1"))
    activate("store-1", catalog)
    // An active session without a run for its profile reports board-disconnected and is not live.
    assertEquals("board-disconnected", NyearPasskeyRuntime.availability())
    assertNull(NyearPasskeyRuntime.live())
    startBoard("store-2")
    // A run for another profile does not count.
    assertEquals("board-disconnected", NyearPasskeyRuntime.availability())
    NyearHardwareBrowser.instance!!.clear(RecordingPromise())
    startBoard("store-1")
    assertEquals("ready", NyearPasskeyRuntime.availability())
    // Once ready, live returns the active session object itself.
    assertTrue(NyearPasskeyRuntime.live() === NyearPasskeyRuntime.active)
    // Re-activating with an expiry 150 ms ahead and sleeping 200 ms crosses it, so availability
    // turns expired and live is null again.
    activate("store-1", catalog, System.currentTimeMillis() + 150)
    Thread.sleep(200)
    assertEquals("expired", NyearPasskeyRuntime.availability())
    assertNull(NyearPasskeyRuntime.live())
  }

  @Test
  fun apiRoundTripIsAnsweredByJsReply() {
    // ready gives a live store-1 session with its board run up.
    val session = ready("store-1")
    val events = mutableListOf<JSONObject>()
    val replies = mutableListOf<RecordingPromise>()
    fun reply(event: JSONObject, token: String, value: String) =
      RecordingPromise().also { module.reply(event.getString("id"), token, value, it); replies += it }
    // The listener plays the JavaScript side and replies three times to each event. Only the third
    // reply, with the right token and a small value, settles the request.
    context.addDeviceEventListener("NyearPasskeyApi") { data ->
      val event = JSONObject(data as String).also(events::add)
      // A mismatched token or an oversized value is refused and leaves the request open.
      reply(event, "not-the-token", "{}")
      // A value of 32,769 characters is over the size the module accepts.
      reply(event, event.getString("token"), "x".repeat(32_769))
      reply(event, event.getString("token"), JSONObject().put("echo", event.getJSONObject("body").getInt("n")).toString())
    }
    // api blocks until the reply arrives and returns its JSON, so 7 and 9 come back echoed.
    assertEquals(7, NyearPasskeyRuntime.api(session, "context", JSONObject().put("n", 7)).getInt("echo"))
    assertEquals(9, NyearPasskeyRuntime.api(session, "grant", JSONObject().put("n", 9)).getInt("echo"))
    assertEquals(listOf("context", "grant"), events.map { it.getString("action") })
    assertEquals("store-1", events[0].getString("profile"))
    // The first three replies are those to the first event.
    assertEquals(listOf("ANDROID_PASSKEY_STALE", "ANDROID_PASSKEY_STALE", null), replies.take(3).map { it.code })
    // A reply after the request has completed is stale.
    assertEquals("ANDROID_PASSKEY_STALE", reply(events[0], session.token, "{}").code)
    NyearPasskeyRuntime.clear()
    // After clear, api no longer accepts the session.
    assertTrue(runCatching { NyearPasskeyRuntime.api(session, "context", JSONObject()) }.isFailure)
  }

  @Test
  fun waitOperationResolvesWhenItsOperationEnds() {
    val unknown = RecordingPromise()
    // An unknown operation id resolves at once.
    module.waitOperation("unknown", unknown)
    assertTrue(unknown.settled)
    // A begun operation keeps its waiter pending until endOperation.
    val operation = NyearPasskeyRuntime.beginOperation()
    val waiting = RecordingPromise()
    module.waitOperation(operation.id, waiting)
    assertFalse(waiting.settled)
    NyearPasskeyRuntime.endOperation(operation)
    assertTrue(waiting.settled)
  }

  @Test
  fun settingsOpensCredentialProviderSettingsFromSdk34() {
    val promise = RecordingPromise()
    module.settings(promise)
    assertTrue(promise.settled && promise.code == null)
    // On the test's default SDK, settings opens the credential provider settings screen.
    assertEquals("android.settings.CREDENTIAL_PROVIDER", shadowOf(app).nextStartedActivity.action)
    // The same promise is reused; under onSdk(33) it records the rejection code.
    onSdk(33) { module.settings(promise) }
    assertEquals("ANDROID_PASSKEY_SETTINGS", promise.code)
  }

  @Test
  fun observeCounterRisesStrictlyPerCredential() {
    // The catalog's observedCounter of 5 is the starting floor for every credential in this
    // session.
    val session = NyearPasskeyRuntime.Active("store-1", JSONObject().put("observedCounter", 5), "token", Long.MAX_VALUE)
    fun observe(credential: String, counter: Long, flags: Int = 0x05, size: Int = 37) = runCatching {
      // The 37 bytes are laid out as WebAuthn authenticator data: 32 bytes, one flag byte, then a
      // big-endian four-byte counter. copyOf(size) pads with zeros when size is 38.
      val data = ByteArray(32) + byteArrayOf(flags.toByte()) + ByteBuffer.allocate(4).putInt(counter.toInt()).array()
      NyearPasskeyRuntime.observeCounter(session, credential.toByteArray(), data.copyOf(size))
    }.isSuccess
    // Cases in order: a counter equal to 5 fails and 6 passes. Repeating 6 fails, as do flags 0x01
    // without the 0x04 bit and a 38-byte input. 0xFFFFFFFF passes as an unsigned counter, and 7
    // after it fails because it is lower.
    assertFalse(observe("a", 5))
    assertTrue(observe("a", 6))
    assertFalse(observe("a", 6))
    assertFalse(observe("a", 7, flags = 0x01))
    assertFalse(observe("a", 7, size = 38))
    assertTrue(observe("a", 0xFFFF_FFFFL))
    assertFalse(observe("a", 7))
    // Each credential keeps its own counter, starting from the catalog's.
    assertTrue(observe("b", 6))
  }

  @Test
  fun p1363GivesFixedRAndSAndRejectsMalformedDer() {
    // Real P-256 signatures must convert to a form the JDK's P1363 verifier accepts.
    val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    for (message in listOf("first", "second").map { it.toByteArray() }) {
      val der = java.security.Signature.getInstance("SHA256withECDSA").run { initSign(pair.private); update(message); sign() }
      val raw = NyearPasskeyRuntime.p1363(der)
      assertTrue(java.security.Signature.getInstance("SHA256withECDSAinP1363Format").run { initVerify(pair.public); update(message); verify(raw) })
    }
    // der builds a SEQUENCE of INTEGERs with short-form lengths from raw byte arrays.
    fun der(vararg numbers: ByteArray) = numbers.fold(ByteArray(0)) { all, n -> all + byteArrayOf(2, n.size.toByte()) + n }.let { byteArrayOf(0x30, it.size.toByte()) + it }
    // r has 33 bytes: a 0x00 sign byte before 0x80, as DER needs when the high bit is set. s has
    // 31 bytes. The expected 64 bytes drop r's sign byte and left-pad s with one zero.
    val r = byteArrayOf(0, -128) + ByteArray(31) { 1 }
    val s = ByteArray(31) { 2 }
    assertArrayEquals(r.copyOfRange(1, 33) + byteArrayOf(0) + s, NyearPasskeyRuntime.p1363(der(r, s)))
    // Refused inputs: 0x80 alone (a negative INTEGER), 33 bytes without a leading zero, a single
    // INTEGER, a trailing byte after the SEQUENCE, and the SET tag 0x31 in place of 0x30.
    for (bad in listOf(der(byteArrayOf(-128), s), der(byteArrayOf(1) + ByteArray(32), s), der(s), der(s, s) + byteArrayOf(0), der(s, s).also { it[0] = 0x31 })) {
      assertTrue(runCatching { NyearPasskeyRuntime.p1363(bad) }.isFailure)
    }
  }

  @Test
  fun publicBlobAndAliasLayout() {
    val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public as ECPublicKey
    // small delegates to key but has X = 1 and Y = 2^254, so both coordinates need padding in the
    // blob.
    val small = object : ECPublicKey by key { override fun getW() = ECPoint(BigInteger.ONE, BigInteger.ONE.shiftLeft(254)) }
    val blob = NyearPasskeyRuntime.publicBlob(small)
    // Layout: "ECS1", then 32 as a little-endian four-byte length, then X and Y each as 32
    // big-endian bytes. Y = 2^254 is 0x40 followed by 31 zero bytes.
    assertArrayEquals("ECS1".toByteArray() + byteArrayOf(32, 0, 0, 0) + ByteArray(31) + byteArrayOf(1) + byteArrayOf(0x40) + ByteArray(31), blob)
    // 4 + 4 + 32 + 32 gives 72 bytes for a P-256 key.
    assertEquals(72, NyearPasskeyRuntime.publicBlob(key).size)
    val p384 = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp384r1")) }.generateKeyPair().public
    // A P-384 key is refused.
    assertTrue(runCatching { NyearPasskeyRuntime.publicBlob(p384) }.isFailure)
    val aliases = listOf("store-1" to false, "store-1" to true, "store-2" to false).map { NyearPasskeyRuntime.alias(it.first, it.second) }
    assertEquals(3, aliases.toSet().size)
    assertEquals(aliases[0], NyearPasskeyRuntime.alias("store-1", false))
    // The verification alias ends in ".uv", and no alias carries the profile name.
    assertTrue(aliases[1].endsWith(".uv") && aliases.none { "store" in it })
  }

  @Test
  fun providerOffersNoEntryRefusesCreationAndClearsState() {
    // The approved entries are merged into the activated catalog.
    ready("store-1", approved)
    val provider = Robolectric.buildService(NyearCredentialProvider::class.java).create().get()
    // Log lines from setup are cleared so logs() sees only the provider's.
    ShadowLog.clear()
    fun beginGet(caller: String, signal: CancellationSignal = CancellationSignal()): android.service.credentials.BeginGetCredentialResponse? {
      val option = GetPublicKeyCredentialOption(requestJson)
      val request = android.service.credentials.BeginGetCredentialRequest.Builder()
        .setCallingAppInfo(android.service.credentials.CallingAppInfo(caller, signingInfo(), origin))
        .addBeginGetCredentialOption(android.service.credentials.BeginGetCredentialOption("option-1", option.type, option.candidateQueryData))
        .build()
      var response: android.service.credentials.BeginGetCredentialResponse? = null
      // onResult stores the response; a call that never delivers one leaves it null.
      provider.onBeginGetCredential(request, signal, object : OutcomeReceiver<android.service.credentials.BeginGetCredentialResponse, android.credentials.GetCredentialException> {
        override fun onResult(result: android.service.credentials.BeginGetCredentialResponse) { response = result }
      })
      return response
    }
    // The package's own call passes the caller and origin checks, but the request check throws, so
    // no entry is offered.
    assertEquals(0, beginGet(app.packageName)!!.credentialEntries.size)
    assertEquals(listOf("ANDROID_PASSKEY_query:ready:caller-true:origin-true", "ANDROID_PASSKEY_origin:serialized", "ANDROID_PASSKEY_provider:request:IllegalArgumentException"), logs())
    ShadowLog.clear()
    // Another caller's package also gets no entries.
    assertEquals(0, beginGet("com.other.browser")!!.credentialEntries.size)
    assertEquals("ANDROID_PASSKEY_entries:0", logs().last())
    // With the signal already cancelled, no response arrives.
    assertNull(beginGet(app.packageName, CancellationSignal().apply { cancel() }))

    var refused: android.credentials.CreateCredentialException? = null
    val create = android.service.credentials.BeginCreateCredentialRequest(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, Bundle(), null)
    provider.onBeginCreateCredential(create, CancellationSignal(), object : OutcomeReceiver<android.service.credentials.BeginCreateCredentialResponse, android.credentials.CreateCredentialException> {
      override fun onResult(result: android.service.credentials.BeginCreateCredentialResponse) = Unit
      override fun onError(error: android.credentials.CreateCredentialException) { refused = error }
    })
    // Creation is refused with the unsupported type.
    assertEquals(CreateCredentialUnsupportedException("").type, refused!!.type)

    var cleared = false
    val clear = android.service.credentials.ClearCredentialStateRequest(android.service.credentials.CallingAppInfo(app.packageName, signingInfo()), Bundle())
    provider.onClearCredentialState(clear, CancellationSignal(), object : OutcomeReceiver<Void, android.credentials.ClearCredentialStateException> {
      override fun onResult(result: Void?) { cleared = true }
    })
    // Clearing credential state also ends the active session.
    assertTrue(cleared && NyearPasskeyRuntime.active == null)
  }

  @Test
  fun passkeyActivityIsSecureAndAnswersCancellation() {
    // open sends a get request with the given session extra. In each case here, the activity must
    // have FLAG_SECURE set and finish with RESULT_OK carrying a user-cancelled exception.
    fun open(session: String): ActivityController<NyearPasskeyActivity> {
      ShadowLog.clear()
      val option = GetPublicKeyCredentialOption(requestJson, ByteArray(32))
      val request = android.service.credentials.GetCredentialRequest(
        android.service.credentials.CallingAppInfo(app.packageName, signingInfo(), origin),
        listOf(android.credentials.CredentialOption.Builder(option.type, option.requestData, option.candidateQueryData).build()),
      )
      val intent = Intent(app, NyearPasskeyActivity::class.java).putExtra("session", session)
        .putExtra(android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST, request)
      val controller = Robolectric.buildActivity(NyearPasskeyActivity::class.java, intent).create()
      val activity = controller.get()
      assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
      waitFor { activity.takeIf { it.isFinishing } }
      assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
      val answer = shadowOf(activity).resultIntent.getParcelableExtra(
        android.service.credentials.CredentialProviderService.EXTRA_GET_CREDENTIAL_EXCEPTION, android.credentials.GetCredentialException::class.java)
      assertEquals(android.credentials.GetCredentialException.TYPE_USER_CANCELED, answer!!.type)
      // Destroying the controller releases the activity before the next open.
      return controller.destroy()
    }
    open("no-session")
    // An unknown session fails with IllegalStateException without reaching the origin step.
    assertEquals(listOf("ANDROID_PASSKEY_operation:request:IllegalStateException", "ANDROID_PASSKEY_scheduler:finished"), logs())
    val session = ready("store-1", approved)
    open("old-token")
    // A wrong token for the ready session fails with IllegalArgumentException.
    assertEquals("ANDROID_PASSKEY_operation:request:IllegalArgumentException", logs().first())
    // With the live session's token, the caller's origin passes and the request check stops it.
    open(session.token)
    assertEquals(listOf("ANDROID_PASSKEY_origin:serialized", "ANDROID_PASSKEY_operation:request:IllegalArgumentException", "ANDROID_PASSKEY_scheduler:finished"), logs())
  }

  companion object {
    const val origin = "https://shop.example"

    /** A catalog that approves the caller's origin; its "" entry matches the request's. */
    val approved: JSONObject get() = JSONObject().put("", "same").put("origins", JSONArray().put(origin))
      .put("username", "user").put("displayName", "User").put("credentialId", NyearPasskeyRuntime.b64(ByteArray(16)))
    val requestJson = JSONObject().put("", "same").put("challenge", "AAAAAAAAAAAAAAAAAAAAAA").toString()

    fun logs() = ShadowLog.getLogsForTag("NyearPasskey").map { it.msg }
    val certificate = "test signing certificate".toByteArray()

    /** The package's signing certificate, as the installer records it. */
    fun signingInfo() = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(certificate))) }

    /**
     * 32 bytes each set to fill, base64-encoded; enrollment refuses a 31-byte challenge.
     */
    fun challenge(fill: Int) = NyearPasskeyRuntime.b64(ByteArray(32) { fill.toByte() })

    fun parse(der: String) = CertificateFactory.getInstance("X.509")
      .generateCertificate(NyearPasskeyRuntime.decode(der).inputStream()) as X509Certificate

    /**
     * A catalog copies the enrollment's package name, signer digest and both public keys under a
     * chosen profile id. Pairing them wrongly is how the activate test builds its refusals.
     */
    fun catalog(profile: String, enrollment: JSONObject): JSONObject = JSONObject()
      .put("profileId", profile)
      .put("packageName", enrollment.getString("packageName"))
      .put("signerSha256", enrollment.getString("signerSha256"))
      .put("operationKey", enrollment.getString("operationKey"))
      .put("verificationKey", enrollment.getString("verificationKey"))
  }

  private fun startBoard(profile: String) {
    val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // setUp leaves no networks and start fails without one; a later call in the same test reuses
    // the one offered here.
    if (manager.allNetworks.isEmpty()) offerNetwork(manager, 20, wifi = true, validated = true)
    val promise = RecordingPromise()
    (context.getNativeModule("NyearHardwareBrowser") as NyearHardwareBrowser).start(profile, """{"privateKeyPkcs8":"AAEC"}""", promise)
    assertNull(promise.code)
  }

  /** An enrolled, activated profile whose board run is up. */
  private fun ready(profile: String, extra: JSONObject = JSONObject()): NyearPasskeyRuntime.Active {
    val catalog = catalog(profile, enrolled(profile))
    // Extra keys are added to the catalog, or overwrite entries, before activation.
    extra.keys().forEach { catalog.put(it, extra.get(it)) }
    assertNull(activate(profile, catalog).code)
    startBoard(profile)
    // live is non-null only once the board run for this profile is up.
    return NyearPasskeyRuntime.live()!!
  }
}
