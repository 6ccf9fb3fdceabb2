/*
 * Robolectric shadow standing in for the kernel's socket-owner lookup behind
 * ConnectivityManager.getConnectionOwnerUid: it answers from this machine's /proc/net tables.
 */
package com.alvirio.shadows

import android.net.ConnectivityManager
import android.system.OsConstants
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@Implements(ConnectivityManager::class)
class ShadowSocketOwners : ShadowConnectivityManager() {
  /** The uid of the socket with this local and, for TCP, remote end; -1 when there is none. */
  @Implementation fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress): Int {
    val tcp = protocol == OsConstants.IPPROTO_TCP
    for (table in if (tcp) listOf("tcp", "tcp6") else listOf("udp", "udp6")) {
      for (row in File("/proc/net/$table").readLines().drop(1)) {
        val cols = row.trim().split(Regex("\\s+"))
        if (endOf(cols[1]) == local && (!tcp || endOf(cols[2]) == remote)) return cols[7].toInt()
      }
    }
    return -1
  }

  /** An address:port column: the address in 32-bit words of host (little-endian) order, in hex. */
  private fun endOf(column: String): InetSocketAddress {
    val (hex, port) = column.split(':')
    val bytes = hex.chunked(8).flatMap { word -> word.chunked(2).reversed() }.map { it.toInt(16).toByte() }
    // An IPv4-mapped IPv6 address comes back as the IPv4 address.
    return InetSocketAddress(InetAddress.getByAddress(bytes.toByteArray()), port.toInt(16))
  }
}
