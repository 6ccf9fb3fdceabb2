/*
 * Robolectric shadows standing in for the TUN device behind VpnService.Builder: establish() opens a
 * FIFO as the tunnel, into which the example and tests write packets as apps would.
 */
package com.alvirio.shadows

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
  @RealObject private lateinit var builder: VpnService.Builder

  @Implementation fun addAddress(address: String, prefixLength: Int) = builder
  @Implementation fun addRoute(address: String, prefixLength: Int) = builder
  @Implementation fun addDnsServer(address: String) = builder
  @Implementation fun addDisallowedApplication(packageName: String) = builder

  @Implementation fun establish(): ParcelFileDescriptor {
    tunnel.delete()
    check(ProcessBuilder("mkfifo", tunnel.path).start().waitFor() == 0) { "mkfifo failed" }
    // Read and write, so reading blocks for packets instead of ending when no app writes.
    return ParcelFileDescriptor.open(tunnel, ParcelFileDescriptor.MODE_READ_WRITE)
  }

  companion object {
    val tunnel = File(System.getProperty("java.io.tmpdir"), "rf-tun-${ProcessHandle.current().pid()}").apply { deleteOnExit() }
  }
}

/** Hands the TUN's fd out and back in, as detachFd and adoptFd pass an fd's ownership on. */
@Implements(ParcelFileDescriptor::class)
class ShadowTunFd : ShadowParcelFileDescriptor() {
  @RealObject private lateinit var pfd: ParcelFileDescriptor

  @Implementation fun detachFd(): Int {
    // Kept here, so that collecting the dropped descriptor does not close the fd.
    detached[fd] = pfd
    return fd
  }

  companion object {
    private val detached = ConcurrentHashMap<Int, ParcelFileDescriptor>()

    @JvmStatic @Implementation fun adoptFd(fd: Int): ParcelFileDescriptor {
      val adopted = ParcelFileDescriptor.open(File("/proc/self/fd/$fd"), ParcelFileDescriptor.MODE_READ_WRITE)
      detached.remove(fd)?.close()
      return adopted
    }
  }
}
