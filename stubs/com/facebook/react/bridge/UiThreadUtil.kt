// Stand-in for React Native's UiThreadUtil: checks that a call runs on the main looper.
package com.facebook.react.bridge

import android.os.Looper

object UiThreadUtil {
  @JvmStatic
  fun assertOnUiThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Expected to run on UI thread!" }
}
