/*
 * Runs RfVpnService under Robolectric with the tunnel and socket-owner shadows. It checks the
 * foreground notification and its locale, the state sequence sent to onState, the sticky restart,
 * a missing profile, stop and revoke, and how AppOwners finds the package behind a socket,
 * including the connection log. The top-level helpers are shared with RfProxyModuleTest. profile
 * builds YAML with one reachable and one closed proxy, startTunnel writes it and delivers
 * ACTION_START, waitFor and awaitState poll for states reached on other threads, and
 * sendIntoTunnel writes a raw IPv4 packet into the tunnel FIFO.
 */
package com.alvirio.proxy

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.alvirio.rfcore.Rfcore
import com.alvirio.shadows.ShadowTunBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/** A profile whose proxy a is at the port given, and b at a closed one. */
fun profile(port: Int = 1) = """
proxies: [{name: a, type: socks5, server: 127.0.0.1, port: $port}, {name: b, type: http, server: 127.0.0.1, port: 1}]
proxy-groups: [{name: Proxy, type: select, proxies: [a, b, DIRECT]}]
"""

/** Runs the service as Android does for this start intent. */
fun serviceFor(intent: Intent?): ServiceController<RfVpnService> =
  Robolectric.buildService(RfVpnService::class.java, intent).create()

fun startTunnel(profile: String = profile()): ServiceController<RfVpnService> {
  // Written first: the service reads profileFile when started, and a missing file ends in the
  // error state.
  RfVpnService.profileFile(RuntimeEnvironment.getApplication()).writeText(profile)
  return serviceFor(Intent(RfVpnService.ACTION_START)).startCommand(0, 1)
}

fun addLauncher(activity: ComponentName) = shadowOf(RuntimeEnvironment.getApplication().packageManager).run {
  // An activity answering MAIN with LAUNCHER is what the app list and the notification's content
  // intent look for.
  addActivityIfNotPresent(activity)
  addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Waits up to ten seconds for work off the main thread. */
fun waitFor(done: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  // Polls every 10 ms and returns quietly on timeout, so callers assert afterwards, as awaitState
  // does.
  while (!done() && System.currentTimeMillis() < end) Thread.sleep(10)
}

fun awaitState(state: String) {
  waitFor { RfVpnService.state == state }
  assertEquals(state, RfVpnService.state)
}

/** An IPv4 packet of the flow, as an app sends it through the tunnel. */
fun sendIntoTunnel(proto: Int, from: InetSocketAddress, to: InetSocketAddress) {
  // Only the fields the flow needs are set. 0x45 is IPv4 with a 20-byte header, byte 9 is the
  // protocol, bytes 12 and 16 hold the addresses, and bytes 20 to 23 the two ports big-endian. For
  // example, port 40000 is written as 0x9C, 0x40.
  val p = ByteArray(40).also { it[0] = 0x45; it[9] = proto.toByte() }
  from.address.address.copyInto(p, 12); to.address.address.copyInto(p, 16)
  listOf(from.port, to.port).forEachIndexed { i, port -> p[20 + 2 * i] = (port shr 8).toByte(); p[21 + 2 * i] = port.toByte() }
  // The FIFO path is opened per packet; the service holds its own read-write end.
  FileOutputStream(ShadowTunBuilder.tunnel).use { it.write(p) }
}

@RunWith(RobolectricTestRunner::class)
class RfVpnServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val states = CopyOnWriteArrayList<String>()

  @Before fun listen() {
    RfVpnService.set("disconnected")
    RfVpnService.onState = { state, _ -> states += state }
  }

  @After fun stopCore() {
    Rfcore.stop()
    // Cleared so a listener from this test cannot record states for the next.
    RfVpnService.onState = null
  }

  @Test fun startShowsTheNotificationAndRunsTheCore() {
    val launcher = ComponentName(app, "com.alvirio.app.MainActivity")
    addLauncher(launcher)
    val service = startTunnel().get()
    // Checked before awaiting connected: the notification is already in the foreground when the
    // start command returns.
    val n = shadowOf(service).lastForegroundNotification
    assertEquals("AlviRio", n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Proxy connected", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("Disconnect", n.actions[0].title)
    assertEquals(RfVpnService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).savedIntent.action)
    assertEquals(launcher, shadowOf(n.contentIntent).savedIntent.component)
    awaitState("connected")
    assertEquals(listOf("connecting", "connected"), states)
    assertTrue(Rfcore.groups().contains("\"Proxy\""))
  }

  @Test fun notificationTextFollowsAZhLocale() {
    // The zh qualifier makes the service pick its Chinese strings.
    RuntimeEnvironment.setQualifiers("zh")
    val n = shadowOf(startTunnel().get()).lastForegroundNotification
    assertEquals("代理已连接", n.extras.getString(Notification.EXTRA_TEXT))
    assertEquals("断开", n.actions[0].title)
    awaitState("connected")
  }

  @Test fun aStickyRestartStartsTheTunnel() {
    RfVpnService.profileFile(app).writeText(profile())
    // A null intent, as Android gives on a sticky restart, must start the tunnel from the stored
    // profile.
    serviceFor(null).get().onStartCommand(null, 0, 1)
    awaitState("connected")
  }

  @Test fun aMissingProfileEndsInErrorAndDestroyKeepsIt() {
    RfVpnService.profileFile(app).delete()
    val controller = serviceFor(Intent(RfVpnService.ACTION_START)).startCommand(0, 1)
    awaitState("error")
    // The error names the missing profile.yaml, and the service stops itself without leaving a
    // foreground notification.
    assertTrue(RfVpnService.error!!.contains("profile.yaml"))
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    assertNull(shadowOf(controller.get()).lastForegroundNotification)
    controller.destroy()
    // Destroying after an error keeps the error state rather than overwriting it with
    // disconnected.
    assertEquals("error", RfVpnService.state)
  }

  @Test fun stopAndRevokeDisconnect() {
    val controller = startTunnel()
    awaitState("connected")
    controller.withIntent(Intent(RfVpnService.ACTION_STOP)).startCommand(0, 2)
    // Asserted without waiting: the stop command runs disconnecting and disconnected before it
    // returns, and leaves no groups.
    assertEquals(listOf("connecting", "connected", "disconnecting", "disconnected"), states)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    assertNull(shadowOf(controller.get()).lastForegroundNotification)
    assertEquals("[]", Rfcore.groups())

    val revoked = startTunnel()
    awaitState("connected")
    states.clear()
    revoked.get().onRevoke()
    assertEquals(listOf("disconnecting", "disconnected"), states)
    assertTrue(shadowOf(revoked.get()).isStoppedBySelf)

    // A revoke made while the state is connecting races the start thread. Joining the
    // rf-proxy-start threads lets the outcome be checked: disconnected, with the core stopped.
    RfVpnService.onState = { state, _ -> if (state == "connecting") revoked.get().onRevoke() }
    revoked.get().onStartCommand(null, 0, 2)
    Thread.getAllStackTraces().keys.filter { it.name == "rf-proxy-start" }.forEach { it.join() }
    assertEquals("disconnected", RfVpnService.state)
    assertEquals("[]", Rfcore.groups())
  }

  @Test fun appOwnersNamesTheSocketsApp() {
    // The JVM's own uid, the owner the /proc/net tables show for sockets this test opens.
    val uid = Files.getAttribute(Path.of("/proc/self"), "unix:uid") as Int
    val pm = shadowOf(app.packageManager).apply { setPackagesForUid(uid, "com.example.owner", "com.example.other") }
    val owners = AppOwners(app)
    val loopback = InetAddress.getLoopbackAddress()
    ServerSocket(0, 1, loopback).use { server ->
      Socket(loopback, server.localPort).use { client ->
        fun owner(network: String, ip: String = "127.0.0.1", port: Int = client.localPort) =
          owners.packageOf(network, ip, port.toLong(), "127.0.0.1", server.localPort.toLong())
        // The uid's first package names the owner.
        assertEquals("com.example.owner", owner("tcp"))
        pm.setPackagesForUid(uid, "com.example.changed")
        // Still the old package after the change: this AppOwners instance keeps the answer it
        // found first.
        assertEquals("com.example.owner", owner("tcp"))
        // Each lookup that matches no socket gives an empty string: the wrong protocol, the wrong
        // port, or an address that is not numeric.
        assertEquals("", owner("udp"))
        assertEquals("", owner("tcp", port = server.localPort + 1))
        assertEquals("", owner("tcp", ip = "not:numeric"))
      }
    }
    DatagramSocket(0, loopback).use { udp ->
      val from = udp.localSocketAddress as InetSocketAddress
      // A new AppOwners instance sees the changed package list.
      assertEquals("com.example.changed", AppOwners(app).packageOf("udp", "127.0.0.1", from.port.toLong(), "127.0.0.1", 53))
      startTunnel()
      awaitState("connected")
      sendIntoTunnel(17, from, InetSocketAddress("127.0.0.1", 53))
      val log = File(RfVpnService.home(app), "connections.log")
      // Each logged flow reads "protocol source -> destination package", written to
      // connections.log in the service's home directory.
      val line = "udp 127.0.0.1:${from.port} -> 127.0.0.1:53 com.example.changed"
      waitFor { log.exists() && log.readText().contains(line) }
      assertTrue(log.readText().contains(line))
    }
  }
}
