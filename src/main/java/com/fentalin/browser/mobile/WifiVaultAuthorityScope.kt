/*
 * Identifies one vault authority and checks every field when it is built, so every instance meets
 * these format rules; canonicalBytes then writes it as compact JSON with a fixed key order.
 */
package com.fentalin.browser.mobile

data class WifiVaultAuthorityScope(
    val organizationId: String,
    val storeId: String,
    val profileId: String,
    val deviceId: String,
    val revision: Long,
    val ownerUserId: String,
    val phoneSpkiSha256: String,
    val boardPinSha256: String
) {
    init {
        // Accepts lowercase hyphenated UUIDs with version 1 to 8 and variant 8 to b, plus the
        // all-zero and all-f forms.
        val uuid = Regex("(?:[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}|00000000-0000-0000-0000-000000000000|ffffffff-ffff-ffff-ffff-ffffffffffff)")
        require(listOf(organizationId, storeId, ownerUserId).all(uuid::matches))
        require(Regex("[A-Za-z0-9_-]{3,80}").matches(profileId))
        require(Regex("[A-Za-z0-9._-]{1,128}").matches(deviceId))
        // The upper bound is 2^53, so the revision stays exact when a reader parses it into a
        // double.
        require(revision in 1L..<9_007_199_254_740_992L)
        require(Regex("[0-9a-f]{64}").matches(phoneSpkiSha256))
        require(Regex("[0-9a-f]{64}").matches(boardPinSha256))
    }

    /**
     * Values go in without escaping, since the init checks allow only characters JSON leaves
     * unescaped.
     */
    fun canonicalBytes(): ByteArray = """
        {"organizationId":"$organizationId","storeId":"$storeId","profileId":"$profileId","deviceId":"$deviceId","revision":$revision,"ownerUserId":"$ownerUserId","phoneSpkiSha256":"$phoneSpkiSha256","boardPinSha256":"$boardPinSha256"}
    """.trimIndent().encodeToByteArray()
}
