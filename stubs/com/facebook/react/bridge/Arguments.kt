// Stand-in for React Native's Arguments and WritableMap: a map of values handed to JS.
package com.facebook.react.bridge

class WritableMap {
  val values = linkedMapOf<String, Any?>()

  fun putString(key: String, value: String?) {
    values[key] = value
  }
}

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()
}
