/*
 * Tests the Wi-Fi vault helpers against one fresh P-256 key pair, fixed UUIDs and, where time
 * matters, a clock the test controls. The authority scope carries the SHA-256 of that key pair's
 * public key, so signing and handle tests can show that a different key pair or scope is refused.
 * The other tests cover STUN rewriting, sealing of 32-byte secrets, canonical JSON and hostname
 * checks on proxy TLS sockets.
 */
package com.fentalin.browser.mobile

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.KeyGenerator
import javax.net.ssl.SSLSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class WifiVaultTest {
  private val keyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
  /**
   * Lowercase hex of the SHA-256 of the X.509-encoded public key; the scope's phone key field must
   * match this for signing to succeed.
   */
  private val spkiHash = MessageDigest.getInstance("SHA-256").digest(keyPair.public.encoded).joinToString("") { "%02x".format(it) }
  private val uuid = "123e4567-e89b-42d3-a456-426614174000"

  private fun scope(profile: String = "store_1") =
    WifiVaultAuthorityScope(uuid, uuid, profile, "board.7", 3, uuid, spkiHash, "ab".repeat(32))

  /**
   * Each call draws a new random 32-byte nonce, and the challenge expires 30 000 ms after it is
   * issued.
   */
  private fun challenge(issuedAt: Long = 1_700_000_000_000) = WifiVaultPossessionChallenge(
    scope(), "android-${spkiHash.take(32)}", "append", "cd".repeat(32),
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes)),
    issuedAt, issuedAt + 30_000,
  )

  @Test
  fun approvedHardwareStunFollowsThePort() {
    // The vendor host in the listed entry is replaced by the given address, while its port 9463 is
    // kept.
    assertEquals(listOf("stun:10.0.0.2:9463"), approvedHardwareStun(9462, listOf("stun:api.vendor.example:9463"), "10.0.0.2"))
    assertEquals(emptyList<String>(), approvedHardwareStun(9462, emptyList(), "10.0.0.2"))
    // An entry whose host is not the expected vendor host is refused, not rewritten.
    assertThrows(IllegalArgumentException::class.java) { approvedHardwareStun(9462, listOf("stun:other:9463"), "10.0.0.2") }
    assertThrows(IllegalArgumentException::class.java) { approvedHardwareStun(9462, null, "10.0.0.2") }
    // With no list, a port of 9452 is expected to give 9451, whereas 9462 with no list is refused
    // and 443 fails with a state error.
    assertEquals(listOf("stun:10.0.0.2:9451"), approvedHardwareStun(9452, null, "10.0.0.2"))
    assertThrows(IllegalStateException::class.java) { approvedHardwareStun(443, null, "10.0.0.2") }
  }

  @Test
  fun signPossessionGivesVerifiedSignatureForScopeKeyOnly() {
    val proof = challenge()
    val signature = wifiVaultSignPossession(proof, keyPair.public.encoded, keyPair.private.encoded)
    // The signature covers a fixed protocol line followed by the challenge's canonical bytes, so a
    // verifier must rebuild exactly this payload.
    val payload = "VENDOR-GATEWAY-WIFI-VAULT-CLIENT-PROOF/1\n".toByteArray() + proof.canonicalBytes()
    assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(keyPair.public); update(payload); verify(signature) })
    val other = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    // This key pair's hash differs from the scope's phone key hash, so signing is refused.
    assertThrows(IllegalArgumentException::class.java) { wifiVaultSignPossession(proof, other.public.encoded, other.private.encoded) }
  }

  @Test
  fun sealOpensOnlyUnderTheSameScope() {
    val wrapping = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    val secret = ByteArray(32) { it.toByte() }
    val sealed = wifiVaultSeal(scope(), secret, wrapping)
    // 60 bytes is the 32-byte secret plus 28 bytes of overhead.
    assertEquals(60, sealed.size)
    assertArrayEquals(secret, wifiVaultUnseal(scope(), sealed, wrapping))
    // The only change is the profile id, yet the tag check fails, so the scope is bound into the
    // sealed data.
    assertThrows(AEADBadTagException::class.java) { wifiVaultUnseal(scope("store_2"), sealed, wrapping) }
    assertThrows(IllegalArgumentException::class.java) { wifiVaultSeal(scope(), ByteArray(31), wrapping) }
  }

  @Test
  fun handlesKeepScopeCapAndExpiry() {
    var now = 1_000L
    val handles = WifiVaultHandles { now }
    val key = ByteArray(32) { 7 }
    val id = handles.open(scope(), key, 5_000)
    // Wiping the caller's array after open must not reach the handle, which the next line shows by
    // still reading 7.
    key.fill(0)
    var seen: ByteArray? = null
    assertEquals(7, handles.use(id, scope()) { seen = it; it[0].toInt() })
    // After the block returns, the buffer it was given has been zeroed.
    assertTrue(seen!!.all { it == 0.toByte() })
    assertThrows(IllegalArgumentException::class.java) { handles.use(id, scope("store_2")) { } }
    assertThrows(IllegalArgumentException::class.java) { handles.open(scope(), ByteArray(32), 120_001) }
    // Together with the first handle, four are now live, and the next open is refused.
    repeat(3) { handles.open(scope(), ByteArray(32), 60_000) }
    assertThrows(IllegalArgumentException::class.java) { handles.open(scope(), ByteArray(32), 1) }
    // Now 6 000, exactly the first handle's 1 000 + 5 000 expiry, so it counts as expired and
    // frees a slot.
    now += 5_000
    handles.open(scope(), ByteArray(32), 1)
    assertThrows(IllegalStateException::class.java) { handles.use(id, scope()) { } }
    // Clearing frees every slot, so an open succeeds even though three unexpired handles were
    // live.
    handles.clear()
    handles.open(scope(), ByteArray(32), 1)
  }

  @Test
  fun scopeAndChallengeValidateAndCanonicalise() {
    assertEquals(
      """{"organizationId":"$uuid","storeId":"$uuid","profileId":"store_1","deviceId":"board.7","revision":3,"ownerUserId":"$uuid","phoneSpkiSha256":"$spkiHash","boardPinSha256":"${"ab".repeat(32)}"}""",
      String(scope().canonicalBytes()),
    )
    assertThrows(IllegalArgumentException::class.java) { scope("x") }
    assertThrows(IllegalArgumentException::class.java) { WifiVaultAuthorityScope("not-a-uuid", uuid, "store_1", "board.7", 3, uuid, spkiHash, spkiHash) }
    // The challenge embeds the scope's canonical JSON verbatim, followed by the client id.
    assertTrue(String(challenge().canonicalBytes()).contains(""""scope":${String(scope().canonicalBytes())},"clientId""""))
    assertThrows(IllegalArgumentException::class.java) { challenge(issuedAt = 0) }
    // copy goes through the constructor, so the same validation refuses an action other than
    // append.
    assertThrows(IllegalArgumentException::class.java) { challenge().copy(action = "delete") }
    assertNotEquals(challenge().nonce, challenge().nonce)
  }

  @Test
  fun proxyTlsSocketsCheckHostNames() {
    val socket = NyearProxyTlsSocketFactory().createSocket() as SSLSocket
    // HTTPS endpoint identification makes the TLS handshake check the server certificate against
    // the host name.
    assertEquals("HTTPS", socket.sslParameters.endpointIdentificationAlgorithm)
    socket.close()
  }
}
