/*
 * Exposes an Expo module that lets JavaScript drive a VPN service and the Rfcore library: it
 * writes the profile, gets VPN consent, starts or stops the service, and relays state changes as
 * onState events. Most functions read or change Rfcore directly. When a start needs consent, its
 * promise waits in pendingStart until OnActivityResult resolves it. Ping measures latency over
 * plain sockets, apart from the service.
 */
package com.alvirio.proxy

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import com.alvirio.rfcore.Rfcore
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.InetSocketAddress
import java.net.Socket

class RfProxyModule : Module() {
  /**
   * Holds at most one start promise awaiting the consent dialog; a newer start resolves the older
   * one with false.
   */
  private var pendingStart: Promise? = null

  override fun definition() = ModuleDefinition {
    Name("RfProxy")

    Events("onState")

    OnCreate {
      // The static callback is set on create and cleared on destroy, so it is detached once this
      // module goes away.
      RfVpnService.onState = { state, error ->
        sendEvent("onState", mapOf("state" to state, "error" to error))
      }
    }
    OnDestroy {
      RfVpnService.onState = null
    }

    Function("state") {
      mapOf(
        "state" to RfVpnService.state,
        "error" to RfVpnService.error,
        "core" to Rfcore.version()
      )
    }

    AsyncFunction("apps") { InstalledApps.list(context) }

    // Best of three attempts in ms, or -1 if none succeeded
    AsyncFunction("ping") { ip: String, port: Int, tcpOnly: Boolean ->
      val req = "HEAD / HTTP/1.1\r\nHost: rf-ping.invalid\r\nConnection: close\r\n\r\n"
        .toByteArray()
      // -1 marks that no attempt succeeded; a measured time replaces it only when it is smaller.
      var best = -1L
      repeat(3) {
        // A failed or timed-out attempt throws, is swallowed, and simply does not count.
        try {
          Socket().use { s ->
            val t = System.nanoTime()
            s.connect(InetSocketAddress(ip, port), 2000)
            if (tcpOnly) {
              // Only the connect time counts here; for example, a nanoTime difference of
              // 12_400_000 gives 12 ms, since integer division truncates.
              val ms = (System.nanoTime() - t) / 1_000_000
              if (best < 0 || ms < best) best = ms
            } else {
              s.soTimeout = 2000
              // Timing restarts after connect, so the result measures only the time from request
              // to first byte.
              val t2 = System.nanoTime()
              // complete an HTTP exchange, not just a connect
              val out = s.getOutputStream()
              out.write(req)
              out.flush()
              // read blocks for up to soTimeout for the first response byte; -1 means the peer
              // closed without data, which leaves best unchanged.
              if (s.getInputStream().read() >= 0) {
                val ms = (System.nanoTime() - t2) / 1_000_000
                if (best < 0 || ms < best) best = ms
              }
            }
          }
        } catch (_: Exception) {
        }
      }
      best.toInt()
    }

    AsyncFunction("start") { yaml: String, routeIps: List<String>, promise: Promise ->
      RfVpnService.profileFile(context).writeText(yaml)
      // prepare returns null when consent was already granted, so the service is launched at once.
      val consent = VpnService.prepare(context)
      if (consent == null) {
        launch()
        promise.resolve(true)
      } else {
        pendingStart?.resolve(false)
        pendingStart = promise
        // The promise is resolved later in OnActivityResult, matched by REQUEST_VPN.
        appContext.throwingActivity.startActivityForResult(consent, REQUEST_VPN)
      }
    }

    Function("stop") {
      context.startService(
        Intent(context, RfVpnService::class.java).setAction(RfVpnService.ACTION_STOP)
      )
    }

    Function("traffic") {
      Rfcore.traffic()
    }

    Function("groups") {
      Rfcore.groups()
    }

    Function("mode") {
      Rfcore.mode()
    }

    Function("setMode") { mode: String ->
      Rfcore.setMode(mode)
    }

    Function("select") { group: String, proxy: String ->
      Rfcore.select(group, proxy)
    }

    AsyncFunction("test") { group: String ->
      Rfcore.test(group)
    }

    OnActivityResult { _, res ->
      if (res.requestCode == REQUEST_VPN) {
        // pendingStart is cleared before resolving, so a repeated result cannot resolve the same
        // promise twice.
        pendingStart?.let { p ->
          pendingStart = null
          if (res.resultCode == Activity.RESULT_OK) {
            launch()
            p.resolve(true)
          } else p.resolve(false)
        }
      }
    }
  }

  private val context: Context
    get() = requireNotNull(appContext.reactContext)

  private fun launch() {
    val ctx = context
    val intent = Intent(ctx, RfVpnService::class.java).setAction(RfVpnService.ACTION_START)
    // From Android O onward, startForegroundService is used to launch the service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
    else ctx.startService(intent)
  }

  companion object {
    private const val REQUEST_VPN = 7912
  }
}
