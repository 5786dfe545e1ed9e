/*
 * Declares a React Native module that registers under the name NyearGatewaySetup and exposes no
 * methods.
 */
package com.fentalin.browser.mobile

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class NyearGatewaySetup(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "NyearGatewaySetup"
}
