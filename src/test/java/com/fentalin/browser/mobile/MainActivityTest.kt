/*
 * Robolectric tests that launch MainActivity the way the launcher does and check three things: the
 * React host is up with all five native modules, the activity has its theme, and a back press
 * behaves differently by SDK level.
 */
package com.fentalin.browser.mobile

import android.content.Intent
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private fun launch(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // getLaunchIntentForPackage returns null when the manifest has no launcher entry, so the !!
    // fails the test there.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
  }

  @Test
  fun startsFromLauncherWithFiveModules() {
    val activity = launch()
    // currentReactContext exists only once the host has started, so the !! also checks that
    // launching created it.
    val context = (activity.application as ReactApplication).reactNativeHost.currentReactContext!!
    val names = listOf("NyearLocalBrowser", "NyearDirectHostRelay", "NyearHardwareBrowser", "NyearPasskey", "NyearGatewaySetup")
    names.forEach { assertNotNull(it, context.getNativeModule(it)) }
    assertEquals(activity, context.currentActivity)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    println("Started ${activity.javaClass.name} (${activity.getString(R.string.app_name)}), " +
      "theme ${activity.resources.getResourceEntryName(R.style.AppTheme)}, modules: ${names.joinToString()}")
  }

  @Test
  fun backFinishesOnCurrentSdk() {
    val activity = launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backOnSdk30MovesTaskToBack() {
    val activity = launch()
    // Under onSdk(30) the same press must leave the activity running rather than finishing it.
    onSdk(30) { activity.onBackPressed() }
    assertTrue(!activity.isFinishing)
  }
}
