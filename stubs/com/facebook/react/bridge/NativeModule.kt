// Stand-in for React Native's NativeModule: a module that the host registers under its name.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate()
}
