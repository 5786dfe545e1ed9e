/*
 * Describes a short-lived proof request that binds a vault scope to one action, one request digest
 * and one nonce. Init enforces the formats, and canonicalBytes nests the scope's canonical JSON
 * inside its own JSON.
 */
package com.fentalin.browser.mobile

data class WifiVaultPossessionChallenge(
    val scope: WifiVaultAuthorityScope,
    val clientId: String,
    val action: String,
    val requestDigest: String,
    val nonce: String,
    val issuedAt: Long,
    val expiresAt: Long
) {
    init {
        // The scope fixes the client id: "android-" followed by the first 32 hex characters of the
        // phone key hash.
        require(clientId == "android-${scope.phoneSpkiSha256.take(32)}")
        require(action in setOf("initialize", "append", "head", "read", "board-permit"))
        require(Regex("[0-9a-f]{64}").matches(requestDigest))
        // Matches 43 unpadded base64url characters whose last character has its two low bits
        // clear, the encoded form of a 32-byte value.
        require(Regex("[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]").matches(nonce))
        require(issuedAt in 1L..<9_007_199_254_710_992L)
        // The window is exactly 30 seconds; for example, issuedAt 1000 requires expiresAt 31000.
        require(expiresAt == issuedAt + 30_000)
    }

    fun canonicalBytes(): ByteArray = """
        {"version":1,"purpose":"wifi-vault-proof","capability":"wifi-vault-immutable-chain-v1","scope":${String(scope.canonicalBytes())},"clientId":"$clientId","action":"$action","requestDigest":"$requestDigest","nonce":"$nonce","issuedAt":$issuedAt,"expiresAt":$expiresAt}
    """.trimIndent().encodeToByteArray()
}
