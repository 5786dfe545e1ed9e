package com.fentalin.browser.mobile

import com.facebook.react.bridge.Promise

/** The JS side's promise: records how the native method answered. */
class RecordingPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { settled = true; this.value = value }

  override fun reject(code: String, message: String?) = reject(code, message, null)

  override fun reject(code: String, message: String?, throwable: Throwable?) { settled = true; this.code = code }

  /** Waits for a native method that answers from another thread. */
  fun await() = waitFor { takeIf { settled } }
}
