// Stand-in for React Native's ViewManager: the project registers none.
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
