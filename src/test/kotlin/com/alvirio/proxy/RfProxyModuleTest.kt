/*
 * Drives the RfProxy module through AppContext as JavaScript calls it, checking the answers of
 * state, apps, ping, start, stop and the onState events. It also steers a running core through
 * groups, select, setMode, mode, test and traffic. Async functions answer a Promise whose value or
 * settled flag the tests read. Before each test the service state is reset to disconnected and
 * onState bodies are collected in events. Rfcore.stop after each test keeps a core started by one
 * test from running into the next. Profiles, service starts and tunnel packets come from the
 * helpers in RfVpnServiceTest.kt.
 */
package com.alvirio.proxy

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import com.alvirio.rfcore.Rfcore
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Native graphics make the saved icon bitmaps hold real pixels, which the apps test decodes and
 * reads back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RfProxyModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val expo = AppContext(app).also { it.currentActivity = activity }
  /**
   * State events can be sent from the service's worker threads while the test reads them, hence a
   * copy-on-write list.
   */
  private val events = CopyOnWriteArrayList<Map<String, Any?>>()
  private val loopback = InetAddress.getLoopbackAddress()

  private fun call(function: String, vararg args: Any?) = expo.call("RfProxy", function, *args)
  private fun async(function: String, vararg args: Any?) = call(function, *args) as Promise
  /**
   * A fixed profile text and an empty list; the consent test checks that this exact text lands in
   * profileFile.
   */
  private fun start() = async("start", "mode: rule", listOf<String>())

  @Before fun listen() {
    RfVpnService.set("disconnected")
    expo.onEvent = { module, name, body -> if (module == "RfProxy" && name == "onState") events += body }
  }

  @After fun stop() {
    Rfcore.stop()
  }

  @Test fun stateGivesStateErrorAndCore() {
    assertEquals(mapOf("state" to "disconnected", "error" to null, "core" to Rfcore.version()), call("state"))
  }

  @Test fun appsListsLaunchableAppsOnceSortedWithCachedIcons() {
    val pm = shadowOf(app.packageManager)
    fun launcher(pkg: String, label: String, flags: Int) {
      val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.flags = flags }
      pm.installPackage(android.content.pm.PackageInfo().apply { packageName = pkg; applicationInfo = info })
      pm.setApplicationIcon(pkg, ColorDrawable(Color.RED))
      // Two launcher activities per package, so an app listed twice would show up in the result.
      for (activity in listOf("Main", "Second")) addLauncher(ComponentName(pkg, "$pkg.$activity"))
    }
    launcher("com.example.mail", "Mail", ApplicationInfo.FLAG_SYSTEM)
    launcher("com.example.browser", "browser", ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
    // The app's own package is installed with a launcher too, yet must be absent from the list.
    launcher(app.packageName, "AlviRio", 0)

    @Suppress("UNCHECKED_CAST") val apps = async("apps").value as List<Map<String, Any>>
    // Sorted without regard to case: "browser" comes before "Mail" though 'M' sorts before 'b' in
    // plain string order. An updated system app counts as not system.
    assertEquals(listOf("browser" to false, "Mail" to true), apps.map { it["name"] to it["system"] })
    // The icon comes back as a file Uri under cacheDir/app-icons, named by package.
    val icon = File(Uri.parse(apps[1]["icon"] as String).path!!)
    assertEquals(File(app.cacheDir, "app-icons/com.example.mail.png"), icon)
    assertEquals(Color.RED, BitmapFactory.decodeFile(icon.path).getPixel(48, 48))

    // After the icon turns blue, a second listing must leave the cached red PNG as it was.
    pm.setApplicationIcon("com.example.mail", ColorDrawable(Color.BLUE))
    async("apps")
    assertEquals(Color.RED, BitmapFactory.decodeFile(icon.path).getPixel(48, 48))
  }

  @Test fun pingTimesConnectsAndHttpAnswers() {
    fun server(answer: String?) = ServerSocket(0, 10, loopback).also { server ->
      if (answer != null) thread(isDaemon = true) {
        // Each answering server serves up to three connections: it reads up to 1024 bytes, writes
        // the answer and closes.
        repeat(3) { server.accept().use { it.getInputStream().read(ByteArray(1024)); it.getOutputStream().write(answer.toByteArray()) } }
      }
    }
    // With true a finished TCP connect suffices, and the listen backlog completes it with nobody
    // accepting. With false an HTTP answer is needed, so the empty reply two lines down gives -1.
    server(null).use { assertTrue((async("ping", "127.0.0.1", it.localPort, true).value as Int) >= 0) }
    server("HTTP/1.1 200 OK\r\n\r\n").use { assertTrue((async("ping", "127.0.0.1", it.localPort, false).value as Int) >= 0) }
    server("").use { assertEquals(-1, async("ping", "127.0.0.1", it.localPort, false).value) }
    // The port is read and the socket closed, so nothing listens there when pinged.
    val closed = server(null).use { it.localPort }
    assertEquals(-1, async("ping", "127.0.0.1", closed, true).value)
  }

  @Test fun startWithConsentStartsTheService() {
    // A null prepare result means consent is already held, so start resolves true without any
    // dialog.
    ShadowVpnService.setPrepareResult(null)
    assertEquals(true, start().value)
    assertEquals("mode: rule", RfVpnService.profileFile(app).readText())
    assertEquals(RfVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
  }

  @Test fun startWaitsForConsent() {
    // The first start asks for consent with request code 7912. The second, made while waiting,
    // settles the first with false and takes over the wait.
    val first = start()
    assertEquals(7912, shadowOf(activity).nextStartedActivityForResult.requestCode)
    val second = start()
    assertEquals(false, first.value)
    // A result for another request code is ignored; the pending start stays unsettled.
    expo.onActivityResult(activity, 1, Activity.RESULT_OK, null)
    assertFalse(second.settled)
    expo.onActivityResult(activity, 7912, Activity.RESULT_OK, null)
    assertEquals(true, second.value)
    assertEquals(RfVpnService.ACTION_START, shadowOf(app).nextStartedService.action)

    val cancelled = start()
    // A cancelled consent resolves false and no service is started.
    expo.onActivityResult(activity, 7912, Activity.RESULT_CANCELED, null)
    assertEquals(false, cancelled.value)
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test fun stopSendsStop() {
    call("stop")
    assertEquals(RfVpnService.ACTION_STOP, shadowOf(app).nextStartedService.action)
  }

  @Test fun stateChangesReachJavaScriptUntilDestroy() {
    // Even from disconnected, ACTION_STOP sends disconnecting and then disconnected, each with a
    // null error.
    serviceFor(Intent(RfVpnService.ACTION_STOP)).startCommand(0, 1)
    assertEquals(listOf(mapOf("state" to "disconnecting", "error" to null), mapOf("state" to "disconnected", "error" to null)), events)
    // After onDestroy the module no longer forwards state changes, so the count stays at two.
    expo.onDestroy()
    serviceFor(Intent(RfVpnService.ACTION_STOP)).startCommand(0, 1)
    assertEquals(2, events.size)
  }

  @Test fun theRunningCoreIsReadAndSteered() {
    // This socket is proxy a; its backlog of one completes connects without accepting, while b
    // points at port 1, where nothing listens.
    ServerSocket(0, 1, loopback).use { server ->
      startTunnel(profile(server.localPort))
      awaitState("connected")
      val group = JSONArray(call("groups") as String).getJSONObject(0)
      assertEquals("Proxy select a", "${group["name"]} ${group["type"]} ${group["now"]}")
      call("select", "Proxy", "b")
      assertEquals("b", JSONArray(call("groups") as String).getJSONObject(0)["now"])
      // A non-async function throws straight out of call, so an unknown proxy or mode shows as a
      // failed runCatching.
      assertTrue(runCatching { call("select", "Proxy", "c") }.isFailure)
      call("setMode", "global")
      assertEquals("global", call("mode"))
      assertTrue(runCatching { call("setMode", "fast") }.isFailure)
      // Delay per proxy: the reachable a gives a time of zero or more, the closed b gives -1.
      val times = JSONObject((async("test", "Proxy").value as String))
      assertTrue(times.getLong("a") >= 0)
      assertEquals(-1, times.getInt("b"))
      // One 40-byte TCP packet must count exactly 40 bytes up. The wait ends at 40 or more and the
      // next line rules out extra bytes.
      sendIntoTunnel(6, InetSocketAddress("198.18.0.1", 40000), InetSocketAddress("127.0.0.1", 80))
      waitFor { JSONObject(call("traffic") as String).getLong("up") >= 40 }
      assertEquals(40, JSONObject(call("traffic") as String).getLong("up"))
    }
    // A profile that parses as a YAML list rather than a map ends in the error state with this
    // message.
    startTunnel("- not a map")
    awaitState("error")
    assertEquals("the profile is not a YAML map", RfVpnService.error)
  }
}
