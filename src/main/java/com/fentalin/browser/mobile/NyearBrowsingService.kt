/*
 * Foreground service that keeps an ongoing low-importance notification up and, every 15 seconds on
 * the main thread, calls connectionTick on the shared NyearHardwareBrowser instance if one exists.
 * onCreate registers the channel, posts the notification and schedules the first tick, and each
 * tick then reschedules itself until onDestroy removes it. Removing the app's task calls
 * stopForTaskRemoval on the browser and stops the service.
 */
package com.fentalin.browser.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class NyearBrowsingService : Service() {
  private val handler = Handler(Looper.getMainLooper())
  private val tick = object : Runnable {
    override fun run() {
      NyearHardwareBrowser.instance?.connectionTick()
      // Reposting itself keeps the tick repeating, and only removeCallbacks in onDestroy ends the
      // chain.
      handler.postDelayed(this, 15_000)
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * START_NOT_STICKY means the system does not recreate the service after killing it.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

  override fun onCreate() {
    super.onCreate()
    val manager = getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel(
      "nyear-board-session",
      "NBrowser",
      NotificationManager.IMPORTANCE_LOW
    ))
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val open = launch?.let {
      PendingIntent.getActivity(
        this,
        628,
        it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }
    val notification = Notification.Builder(this, "nyear-board-session")
      .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
      .setContentTitle("NBrowser")
      .setContentText("Store connection active")
      .setContentIntent(open)
      .setOngoing(true)
      .build()
    startForeground(628, notification)
    handler.postDelayed(tick, 15_000)
  }

  override fun onDestroy() {
    handler.removeCallbacks(tick)
    super.onDestroy()
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    NyearHardwareBrowser.instance?.stopForTaskRemoval()
    stopSelf()
  }
}
