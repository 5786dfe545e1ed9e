// Stand-in for React Native's ReadableArray: an array handed in from JS by the caller.
package com.facebook.react.bridge

interface ReadableArray {
  fun size(): Int

  fun getString(index: Int): String?
}
