/*
 * Small working replacement for rfcore, the maker's native proxy core, which no registry serves.
 * It parses the profile, keeps the mode, groups and selections, measures proxies, reads the packets
 * that apps send into the TUN and asks the app resolver who owns each new flow. It forwards no
 * traffic: the forwarding engine is not rebuilt.
 */
package com.alvirio.rfcore

import android.os.ParcelFileDescriptor
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong

interface AppResolver {
  fun packageOf(network: String, srcIP: String, srcPort: Long, dstIP: String, dstPort: Long): String
}

object Rfcore {
  private class Group(val name: String, val type: String, val all: List<String>) {
    @Volatile var now = all.firstOrNull() ?: ""
  }

  private class Run(val proxies: Map<String, Map<*, *>>, val groups: List<Group>, val tun: ParcelFileDescriptor) {
    val up = AtomicLong()
    @Volatile var running = true
  }

  @Volatile private var run: Run? = null
  @Volatile private var resolver: AppResolver? = null
  @Volatile private var mode = "rule"

  @JvmStatic fun version() = "rfcore-replacement 1.0"

  @JvmStatic fun setAppResolver(resolver: AppResolver?) {
    this.resolver = resolver
  }

  @JvmStatic @Synchronized fun start(home: String, profile: String, fd: Int) {
    val tun = ParcelFileDescriptor.adoptFd(fd)
    try {
      val doc = Yaml().load<Any?>(profile) as? Map<*, *> ?: throw IllegalArgumentException("the profile is not a YAML map")
      val proxies = (doc["proxies"] as? List<*>).orEmpty().map { it as Map<*, *> }.associateBy { "${it["name"]}" }
      val groups = (doc["proxy-groups"] as? List<*>).orEmpty().map { it as Map<*, *> }
        .map { g -> Group("${g["name"]}", "${g["type"]}", (g["proxies"] as? List<*>).orEmpty().map { "$it" }) }
      for (g in groups) for (m in g.all) {
        require(m in proxies || m == "DIRECT" || m == "REJECT" || groups.any { it.name == m }) { "group ${g.name} names unknown proxy $m" }
      }
      stop()
      mode = doc["mode"]?.toString() ?: "rule"
      val next = Run(proxies, groups, tun)
      run = next
      Thread({ read(next, File(home, "connections.log")) }, "rfcore-tun").apply { isDaemon = true }.start()
    } catch (e: Throwable) {
      tun.close()
      throw e
    }
  }

  @JvmStatic @Synchronized fun stop() {
    val last = run ?: return
    run = null
    last.running = false
    last.tun.close()
  }

  /** Counts what apps send into the tunnel and logs the owner of each new TCP or UDP flow. */
  private fun read(run: Run, log: File) {
    val seen = HashSet<String>()
    val buf = ByteArray(65536)
    try {
      ParcelFileDescriptor.AutoCloseInputStream(run.tun).use { input ->
        while (run.running) {
          val n = input.read(buf)
          if (n < 0 || !run.running) break
          run.up.addAndGet(n.toLong())
          val flow = flowOf(buf, n) ?: continue
          if (seen.add(flow.joinToString(" "))) {
            val owner = resolver?.packageOf(flow[0], flow[1], flow[2].toLong(), flow[3], flow[4].toLong())
            log.appendText("${flow[0]} ${flow[1]}:${flow[2]} -> ${flow[3]}:${flow[4]} ${owner ?: ""}\n")
          }
        }
      }
    } catch (_: Exception) {
    }
  }

  /** network, source address and port, destination address and port of an IPv4 or IPv6 packet. */
  private fun flowOf(p: ByteArray, n: Int): List<String>? {
    val version = p[0].toInt() shr 4
    val v6 = version == 6
    val proto = p[if (v6) 6 else 9].toInt()
    val addr = if (v6) 16 else 4
    val src = if (v6) 8 else 12
    val ports = if (v6) 40 else (p[0].toInt() and 15) * 4
    if (n < ports + 4 || (version != 4 && !v6) || (proto != 6 && proto != 17)) return null
    fun ip(at: Int) = InetAddress.getByAddress(p.copyOfRange(at, at + addr)).hostAddress!!
    fun port(at: Int) = ((p[at].toInt() and 255) shl 8 or (p[at + 1].toInt() and 255)).toString()
    return listOf(if (proto == 6) "tcp" else "udp", ip(src), port(ports), ip(src + addr), port(ports + 2))
  }

  @JvmStatic fun mode() = mode

  @JvmStatic fun setMode(mode: String) {
    require(mode in listOf("rule", "global", "direct")) { "unknown mode $mode" }
    this.mode = mode
  }

  @JvmStatic fun groups(): String = JSONArray(run?.groups.orEmpty().map {
    JSONObject().put("name", it.name).put("type", it.type).put("now", it.now).put("all", JSONArray(it.all))
  }).toString()

  private fun group(name: String) = run?.groups?.find { it.name == name } ?: throw IllegalArgumentException("unknown group $name")

  @JvmStatic fun select(group: String, proxy: String) {
    val g = group(group)
    require(g.type == "select") { "group $group is not a select group" }
    require(proxy in g.all) { "group $group has no $proxy" }
    g.now = proxy
  }

  /** The TCP connect time in ms to each proxy of the group, -1 where it fails. */
  @JvmStatic fun test(group: String): String {
    val proxies = run?.proxies.orEmpty()
    val result = JSONObject()
    for (name in group(group).all) {
      val p = proxies[name] ?: continue
      val server = p["server"]?.toString() ?: continue
      val port = (p["port"] as? Number)?.toInt() ?: continue
      result.put(name, try {
        Socket().use { s ->
          val t = System.nanoTime()
          s.connect(InetSocketAddress(server, port), 3000)
          (System.nanoTime() - t) / 1_000_000
        }
      } catch (_: Exception) {
        -1
      })
    }
    return result.toString()
  }

  /** Nothing is written to the TUN, as no traffic is forwarded. */
  @JvmStatic fun traffic(): String = JSONObject().put("up", run?.up?.get() ?: 0).put("down", 0).toString()
}
