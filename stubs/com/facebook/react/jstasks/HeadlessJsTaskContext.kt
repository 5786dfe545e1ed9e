// Stand-in for React Native's HeadlessJsTaskConfig and HeadlessJsTaskContext: hands out task ids
// and finishes them. With no JS engine, no task code runs.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import java.util.WeakHashMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)

class HeadlessJsTaskContext private constructor() {
  private val tasks = linkedMapOf<Int, HeadlessJsTaskConfig>()
  private var lastTaskId = 0

  @Synchronized
  fun startTask(config: HeadlessJsTaskConfig): Int {
    val id = ++lastTaskId
    tasks[id] = config
    return id
  }

  @Synchronized
  fun finishTask(taskId: Int) {
    tasks.remove(taskId)
  }

  companion object {
    private val instances = WeakHashMap<ReactApplicationContext, HeadlessJsTaskContext>()

    @JvmStatic
    @Synchronized
    fun getInstance(context: ReactApplicationContext): HeadlessJsTaskContext =
      instances.getOrPut(context) { HeadlessJsTaskContext() }
  }
}
