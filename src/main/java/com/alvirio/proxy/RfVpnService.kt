/*
 * Runs the tunnel as a foreground VpnService. A start intent shows the notification and then, on a
 * worker thread, reads the saved profile, establishes the TUN interface and hands its fd to
 * Rfcore. A stop intent, a revoke or destruction tears the engine down. The companion's state,
 * error and onState track each phase for the rest of the process. Every teardown goes through
 * stopCore, which swallows errors, so stopping always reaches its final state.
 */
package com.alvirio.proxy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.util.Log

import com.alvirio.rfcore.Rfcore

import java.io.File

/**
 * The Android TUN backend. It builds the TUN device, wires it into rfcore's engine
 * through one fd, and owns the foreground service + notification.
 */
class RfVpnService : VpnService() {

  /** Tunnel state shared with the rest of the process. */
  companion object {
    const val ACTION_START = "com.alvirio.proxy.START"
    const val ACTION_STOP = "com.alvirio.proxy.STOP"
    private const val CHANNEL = "rf-proxy"
    private const val NOTIFICATION_ID = 7911
    private const val TAG = "RfVpnService"

    /** The live tunnel state and the last start error. @Volatile; written off the main thread. */
    @Volatile var state: String = "disconnected"; private set
    @Volatile var error: String? = null; private set
    /** Invoked on every state change. */
    var onState: ((String, String?) -> Unit)? = null

    /**
     * Listeners run on the caller's thread, which during start is the rf-proxy-start thread and
     * not the main thread.
     */
    internal fun set(next: String, why: String? = null) {
      state = next; error = why; onState?.invoke(next, why)
    }

    /** The VPN's working directory, under the app's files dir. */
    fun home(context: Context): File = File(context.filesDir, "rf-proxy").apply { mkdirs() }
    /**
     * readText throws if this file is missing, which sends startTunnel to its error path.
     */
    fun profileFile(context: Context): File = File(home(context), "profile.yaml")
  }

  /**
   * After a sticky restart the intent is null, so it has no action and the tunnel starts again.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_STOP) {
      stopTunnel(); stopForegroundCompat(); stopSelf(); return START_NOT_STICKY
    }
    startForegroundCompat()
    // Startup runs on its own thread so that onStartCommand returns right away.
    Thread({ startTunnel() }, "rf-proxy-start").start()  // establish + rfcore.start block
    return START_STICKY
  }

  private fun startTunnel() {
    set("connecting")
    try {
      val profile = profileFile(this).readText()
      stopCore()  // replace any running engine (a no-op on first start)

      val builder = Builder()
        .setSession("AlviRio")
        .setMtu(9000)
        .addAddress("198.18.0.1", 30)
        .addRoute("0.0.0.0", 0)
        .addAddress("fdfe:dcba:9876::1", 126)
        .addRoute("::", 0)
        .addDnsServer("198.18.0.2")
        // Keep our own traffic off the tunnel.
        .addDisallowedApplication(packageName)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
      val pfd = builder.establish() ?: throw IllegalStateException("the VPN permission was taken back")

      // App rules need the owner of each flow; the kernel lookup exists from Q on.
      Rfcore.setAppResolver(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) AppOwners(this) else null)
      // Hand the TUN fd + profile to the engine; detachFd passes the fd's ownership on.
      Rfcore.start(home(this).absolutePath, profile, pfd.detachFd())
      // A stop or revoke that came while connecting wins: the engine started late is stopped.
      synchronized(Companion) { if (state == "connecting") set("connected") else stopCore() }
    } catch (t: Throwable) {
      // Any failure, such as a missing profile or a refused establish, stops a half-started
      // engine, records the message as the error, and ends the service.
      Log.w(TAG, "start failed", t); stopCore(); set("error", t.message ?: t.toString())
      stopForegroundCompat(); stopSelf()
    }
  }

  private fun stopCore() { try { Rfcore.stop() } catch (_: Throwable) {} }

  private fun stopForegroundCompat() {
    // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  /**
   * Listeners see "disconnecting" and then "disconnected", even if Rfcore.stop fails.
   */
  private fun stopTunnel() { synchronized(Companion) { set("disconnecting") }; stopCore(); set("disconnected") }

  /**
   * Teardown is skipped when the state is already "error", so the recorded error is not
   * overwritten with "disconnected".
   */
  override fun onDestroy() { if (state != "disconnected" && state != "error") stopTunnel(); super.onDestroy() }
  /**
   * Called when the system takes back the VPN, for example because another VPN starts; the service
   * stops fully.
   */
  override fun onRevoke() { stopTunnel(); stopForegroundCompat(); stopSelf() }

  /** Shows the ongoing notification and puts the service in the foreground. */
  private fun startForegroundCompat() {
    val nm = getSystemService(NotificationManager::class.java)
    // Channels exist only from Android O on; creating one again with the same id leaves it as it
    // is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL, "Alvirio proxy", NotificationManager.IMPORTANCE_LOW).apply {
          setShowBadge(false)
        },
      )
    }
    // openApp is null when there is no launch intent, and tapping the notification then opens
    // nothing.
    val openApp = packageManager.getLaunchIntentForPackage(packageName)?.let {
      PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    // The notification's action stops the tunnel.
    val stop = PendingIntent.getService(
      this,
      1,
      Intent(this, RfVpnService::class.java).setAction(ACTION_STOP),
      PendingIntent.FLAG_IMMUTABLE,
    )
    val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL)
    } else {
      Notification.Builder(this)
    })
      .setSmallIcon(android.R.drawable.ic_lock_lock)
      .setContentTitle("AlviRio")
      .setContentText(ProxyStrings.connected(this))
      .setContentIntent(openApp)
      .addAction(
        Notification.Action.Builder(
          null,
          ProxyStrings.disconnect(this),
          stop,
        ).build(),
      )
      .setOngoing(true)
      .build()

    // API 34+ needs the foreground service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      // From Android 14, the service type passed here must match one declared for the service.
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
  }
}
