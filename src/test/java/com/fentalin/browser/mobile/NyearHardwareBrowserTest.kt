/*
 * Robolectric tests for NyearHardwareBrowser runs. start pins a run to the top-ranked non-VPN
 * internet network and starts NyearBrowsingService. The run ends on loss of that network, on
 * clear, on a connection tick that no longer finds it, or on task removal. assertEnded checks the
 * three effects of stop: no passkey lease, no static instance, and a stop request for the service.
 * Networks exist only as each test offers them, because setUp clears the shadow manager first.
 */
package com.fentalin.browser.mobile

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class NyearHardwareBrowserTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private lateinit var browser: NyearHardwareBrowser
  /**
   * The component the browsing service is started and stopped under, compared against the service
   * intents the app records.
   */
  private val service = ComponentName(app, NyearBrowsingService::class.java)

  private fun offer(id: Int, wifi: Boolean, validated: Boolean) = offerNetwork(manager, id, wifi, validated)

  private fun startRun(profile: String = "store-1") {
    val promise = RecordingPromise()
    // The transport must be valid JSON, because start parses it before anything else;
    // passkeyTransport later gives back this same object.
    browser.start(profile, """{"privateKeyPkcs8":"AAEC"}""", promise)
    assertTrue(promise.settled && promise.code == null)
  }

  private fun assertEnded() {
    assertFalse(browser.passkeyLease("store-1"))
    assertNull(NyearHardwareBrowser.instance)
    assertEquals(service, shadowOf(app).nextStoppedService.component)
  }

  @Before
  fun setUp() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    browser = (app as ReactApplication).reactNativeHost.currentReactContext!!
      .getNativeModule("NyearHardwareBrowser") as NyearHardwareBrowser
    shadowOf(manager).clearAllNetworks()
  }

  @Test
  fun runServesOnlyItsProfileAndEndsOnLossOfItsNetwork() {
    val wifi = offer(10, wifi = true, validated = false)
    val cellular = offer(11, wifi = false, validated = true)
    startRun()
    assertEquals(service, shadowOf(app).nextStartedService.component)
    assertTrue(browser === NyearHardwareBrowser.getInstance())
    assertTrue(browser.passkeyLease("store-1"))
    assertFalse(browser.passkeyLease("store-2"))
    assertEquals("AAEC", browser.passkeyTransport("store-1").getString("privateKeyPkcs8"))
    // Validated cellular (4) outranks unvalidated Wi-Fi (2): losing the Wi-Fi leaves the run.
    shadowOf(manager).networkCallbacks.toList().forEach { it.onLost(wifi) }
    assertTrue(browser.passkeyLease("store-1"))
    shadowOf(manager).networkCallbacks.toList().forEach { it.onLost(cellular) }
    assertEnded()
    // stop unregisters the loss callback, so none stays registered once the run is gone.
    assertTrue(shadowOf(manager).networkCallbacks.isEmpty())
  }

  @Test
  fun serviceShowsNotificationAndTaskRemovalEndsRun() {
    offer(12, wifi = true, validated = true)
    startRun()
    val controller = Robolectric.buildService(NyearBrowsingService::class.java).create()
    val notification = shadowOf(controller.get()).lastForegroundNotification
    assertEquals("NBrowser", shadowOf(notification).contentTitle)
    assertEquals("Store connection active", shadowOf(notification).contentText)
    // Task removal alone ends the run here; no clear call is made.
    controller.get().onTaskRemoved(null)
    assertEnded()
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun clearAndTickEndTheRun() {
    val network = offer(13, wifi = true, validated = true)
    startRun()
    // A tick while the pinned network is still listed keeps the run.
    browser.connectionTick()
    assertTrue(browser.passkeyLease("store-1"))
    val promise = RecordingPromise()
    browser.clear(promise)
    assertTrue(promise.settled && promise.code == null)
    assertEnded()
    startRun()
    // The next tick checks membership in allNetworks, so removing the network ends the run without
    // any loss callback.
    shadowOf(manager).removeNetwork(network)
    browser.connectionTick()
    assertFalse(browser.passkeyLease("store-1"))
  }

  @Test
  fun startWithoutPhysicalNetworkRejects() {
    val promise = RecordingPromise()
    // "{}" parses, so the rejection comes from finding no network. instance is never set, because
    // start assigns it only after a network is found.
    browser.start("store-1", "{}", promise)
    assertEquals("HARDWARE_BROWSER_FAILED", promise.code)
    assertNull(NyearHardwareBrowser.instance)
  }
}
