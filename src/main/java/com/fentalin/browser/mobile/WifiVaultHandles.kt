/*
 * Keeps at most four 32-byte keys in memory and lends them out by random UUID handle. Each key is
 * tied to one authority scope and to a deadline from the injected clock. Every public call is
 * synchronized. Open and use first prune expired entries and zero their keys, so a stale handle
 * fails as unavailable.
 */
package com.fentalin.browser.mobile

import java.util.UUID

class WifiVaultHandles(private val now: () -> Long) {
    private data class Held(val scope: WifiVaultAuthorityScope, val key: ByteArray, val expires: Long)
    private val handles = linkedMapOf<String, Held>()

    private fun prune() {
        val iterator = handles.entries.iterator()
        while (iterator.hasNext()) {
            val held = iterator.next().value
            if (now() >= held.expires) {
                held.key.fill(0)
                iterator.remove()
            }
        }
    }

    @Synchronized
    fun open(scope: WifiVaultAuthorityScope, key: ByteArray, remainingMs: Long): String {
        prune()
        // The check runs after prune, so expired entries do not count toward the limit of four.
        require(key.size == 32 && remainingMs in 1L..120_000L && handles.size < 4)
        val id = UUID.randomUUID().toString()
        // Stores a private copy, so the caller may wipe its own array; addExact throws instead of
        // wrapping on overflow.
        handles[id] = Held(scope, key.copyOf(), Math.addExact(now(), remainingMs))
        return id
    }

    @Synchronized
    fun <T> use(id: String, scope: WifiVaultAuthorityScope, operation: (ByteArray) -> T): T {
        prune()
        val held = handles[id] ?: error("WIFI_VAULT_HANDLE_UNAVAILABLE")
        // A handle opened for a different scope is rejected even when the id matches.
        require(held.scope == scope)
        // The operation gets a fresh copy that is zeroed when it returns or throws, and it runs
        // while the lock is held.
        val copy = held.key.copyOf()
        return try {
            operation(copy)
        } finally {
            copy.fill(0)
        }
    }

    @Synchronized
    fun clear() {
        handles.values.forEach { it.key.fill(0) }
        handles.clear()
    }
}
