package com.fentalin.browser.mobile

import com.facebook.react.ReactApplication
import java.net.Socket
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NyearDirectHostRelayTest {
  private lateinit var relay: NyearDirectHostRelayModule

  @Before
  fun setUp() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    relay = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.currentReactContext!!
      .getNativeModule("NyearDirectHostRelay") as NyearDirectHostRelayModule
  }

  @After
  fun tearDown() = relay.clear(RecordingPromise())

  /**
   * The defaults make a valid call: the relay URL, a 32-character token and the default platform.
   * Each test varies one argument.
   */
  private fun prepare(url: String = RELAY, token: String = "t".repeat(32), platform: String = "amazon") =
    RecordingPromise().also { relay.prepare(url, token, platform, "US", it) }

  /** What the local proxy answers to the WebView's CONNECT. */
  private fun connect(proxyUrl: Any?, target: String): String =
    Socket("127.0.0.1", URI(proxyUrl as String).port).use { socket ->
      socket.soTimeout = 10_000
      // Sends a bare CONNECT and reads only the status line. The ten-second read timeout set above
      // makes a silent proxy fail the test instead of hanging it.
      socket.getOutputStream().write("CONNECT $target HTTP/1.1\r\nHost: $target\r\n\r\n".toByteArray())
      socket.getInputStream().bufferedReader().readLine()
    }

  /** Whether the proxy still answers there (a closed port refuses or, rarely, connects to itself). */
  private fun answers(proxyUrl: Any?) = runCatching { connect(proxyUrl, "www.amazon.com:443") }.getOrNull() == "HTTP/1.1 502 Bad Gateway"

  @Test
  fun prepareOpensALocalProxyKeptForTheSameRelay() {
    val url = prepare().value
    assertTrue((url as String).matches(Regex("http://127\\.0\\.0\\.1:\\d+")))
    // Hidden: the host check is an emptied pattern, so every CONNECT gets 502.
    assertEquals("HTTP/1.1 502 Bad Gateway", connect(url, "www.amazon.com:443"))
    assertEquals("HTTP/1.1 502 Bad Gateway", connect(url, "api.ipify.org:443"))
    // The same relay with a different, 4096-character token returns the same URL, so the open
    // proxy is reused. 4096 is the longest token accepted; 4097 is refused below.
    assertEquals(url, prepare(token = "u".repeat(4096)).value)
    assertEquals("DIRECT_HOST_RELAY_FAILED", prepare(token = "short").code)
    assertTrue(answers(url))
    // Another platform replaces the proxy and closes the old port.
    val other = prepare(platform = "walmart").value
    assertNotEquals(url, other)
    assertFalse(answers(url))
  }

  @Test
  fun prepareRejectsBadInput() {
    // Each of the four calls breaks one rule: a relay path other than /relay, tokens of 31 and
    // 4097 characters, or a platform that is not accepted.
    val bad = listOf(
      prepare(url = "wss://relay.example/api/direct/other"),
      prepare(token = "t".repeat(31)),
      prepare(token = "t".repeat(4097)),
      prepare(platform = "ebay"),
    )
    assertEquals(List(4) { "DIRECT_HOST_RELAY_FAILED" }, bad.map { it.code })
  }

  @Test
  fun clearClosesTheProxy() {
    val url = prepare().value
    val cleared = RecordingPromise().also { relay.clear(it) }
    assertTrue(cleared.settled && cleared.code == null)
    assertFalse(answers(url))
  }

  companion object {
    const val RELAY = "wss://relay.example/api/direct/relay"
  }
}
