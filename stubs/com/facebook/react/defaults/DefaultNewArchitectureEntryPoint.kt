// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the plain host renders no Fabric
// surfaces, so Fabric is off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
