// Stand-in for React Native's ReactNativeHost: a plain host with no JS engine. It makes one
// ReactApplicationContext and creates the native modules of the application's packages in it, as
// the real host does when its instance starts.
package com.facebook.react

import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactNativeHost(private val application: Application) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  abstract fun getPackages(): List<ReactPackage>

  @Synchronized
  fun startReactContext(): ReactApplicationContext =
    currentReactContext ?: ReactApplicationContext(application).also { context ->
      currentReactContext = context
      context.initializeModules(getPackages().flatMap { it.createNativeModules(context) })
    }
}
