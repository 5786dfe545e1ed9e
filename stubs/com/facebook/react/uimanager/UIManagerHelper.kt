// Stand-in for React Native's UIManagerHelper and UIManager: resolves a view tag under the host's
// root view.
package com.facebook.react.uimanager

import android.view.View
import com.facebook.react.bridge.ReactApplicationContext

fun interface UIManager {
  fun resolveView(reactTag: Int): View?
}

object UIManagerHelper {
  @JvmStatic
  fun getUIManagerForReactTag(context: ReactApplicationContext, reactTag: Int): UIManager? =
    context.rootView?.let { root -> UIManager { tag -> root.findViewById(tag) } }
}
