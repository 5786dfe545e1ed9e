// Stand-in for React Native's ReactApplicationContext: the application context that the host gives
// its native modules, with the current activity, its activity event listeners, the modules by name
// and the JS modules. The JS side (the start, a test) listens to device events here.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

class ReactApplicationContext(base: Context) : ContextWrapper(base.applicationContext ?: base) {
  private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private val deviceEventListeners = CopyOnWriteArrayList<Pair<String, (Any?) -> Unit>>()
  private var nativeModules: Map<String, NativeModule>? = null

  @Volatile
  var currentActivity: Activity? = null

  /** The root view the host shows for the main component. */
  var rootView: View? = null

  private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
    override fun emit(eventName: String, data: Any?) {
      deviceEventListeners.filter { it.first == eventName }.forEach { it.second(data) }
    }
  }

  fun initializeModules(modules: List<NativeModule>) {
    nativeModules = modules.associateBy { it.getName() }
  }

  fun hasActiveReactInstance() = nativeModules != null

  fun getNativeModule(name: String): NativeModule? = nativeModules?.get(name)

  fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = type.cast(deviceEventEmitter)!!

  fun addDeviceEventListener(eventName: String, listener: (Any?) -> Unit) {
    deviceEventListeners += eventName to listener
  }

  fun addActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners += listener
  }

  fun removeActivityEventListener(listener: ActivityEventListener) {
    activityEventListeners -= listener
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
  }

  fun runOnUiQueueThread(runnable: Runnable) {
    if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else Handler(Looper.getMainLooper()).post(runnable)
  }
}
