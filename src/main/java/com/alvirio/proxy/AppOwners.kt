/*
 * Maps a connection's endpoints to the package that owns its socket, and caches the uid-to-package
 * lookups in a concurrent map that is safe to share across threads.
 */
package com.alvirio.proxy

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.InetAddresses
import android.system.OsConstants

import com.alvirio.rfcore.AppResolver

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Names the app behind a connection, from the kernel's socket owner via
 * ConnectivityManager.getConnectionOwnerUid (API 29+). Answers "" when the owner is unknown.
 */
class AppOwners(context: Context) : AppResolver {
  private val cm = context.getSystemService(ConnectivityManager::class.java)
  private val pm = context.packageManager
  private val names = ConcurrentHashMap<Int, String>() // uid -> package name, memoized

  /**
   * Any failure, such as an address that isn't numeric or a lookup the system refuses, is caught
   * and yields "".
   */
  override fun packageOf(network: String, srcIP: String, srcPort: Long, dstIP: String, dstPort: Long): String {
    return try {
      // Every network value except exactly "udp", for example "tcp6", is looked up as TCP.
      val proto = if (network == "udp") OsConstants.IPPROTO_UDP else OsConstants.IPPROTO_TCP
      val uid = cm.getConnectionOwnerUid(
        proto,
        InetSocketAddress(InetAddresses.parseNumericAddress(srcIP), srcPort.toInt()),
        InetSocketAddress(InetAddresses.parseNumericAddress(dstIP), dstPort.toInt()),
      )
      // A negative uid means no owner was found; it returns "" and is not cached.
      if (uid < 0) return ""
      // A shared uid can map to several packages, and only the first is kept. A uid with no
      // packages caches "", so it is not asked about again.
      names.getOrPut(uid) { pm.getPackagesForUid(uid)?.firstOrNull() ?: "" }
    } catch (_: Throwable) {
      ""
    }
  }
}
