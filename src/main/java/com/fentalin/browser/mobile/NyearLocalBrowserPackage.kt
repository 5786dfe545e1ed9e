/*
 * Registers five native modules with React Native, all built from the same application context,
 * and adds no custom views.
 */
package com.fentalin.browser.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class NyearLocalBrowserPackage : ReactPackage {
  /**
   * Each call builds fresh instances of every module.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
    NyearLocalBrowserModule(reactContext),
    NyearDirectHostRelayModule(reactContext),
    NyearHardwareBrowser(reactContext),
    NyearPasskeyModule(reactContext),
    NyearGatewaySetup(reactContext),
  )

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
