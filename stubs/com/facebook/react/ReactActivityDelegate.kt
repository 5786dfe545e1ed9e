// Stand-in for React Native's ReactActivityDelegate: starts the host's context, makes the activity
// current, shows a plain root view for the main component and passes activity results on to the
// activity event listeners. With no JS engine to take a back press, the default runs.
package com.facebook.react

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext

open class ReactActivityDelegate(
  private val activity: ReactActivity?,
  val mainComponentName: String?,
) {
  var reactContext: ReactApplicationContext? = null
    private set

  open fun onCreate(savedInstanceState: Bundle?) {
    val host = (activity!!.application as ReactApplication).reactNativeHost
    val context = host.startReactContext()
    context.currentActivity = activity
    val root = FrameLayout(activity)
    context.rootView = root
    activity.setContentView(root)
    reactContext = context
  }

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    reactContext?.onActivityResult(activity!!, requestCode, resultCode, data)
  }

  open fun onBackPressed(): Boolean {
    activity!!.invokeDefaultOnBackPressed()
    return true
  }

  open fun onDestroy() {
    reactContext?.let { if (it.currentActivity === activity) it.currentActivity = null }
  }
}
