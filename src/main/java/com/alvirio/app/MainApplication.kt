/*
 * Sets up the process's React Native runtime. onCreate settles the release level, loads native
 * libraries, applies the C++ feature-flag override chosen by that level, turns on edge-to-edge and
 * makes sure lifecycle listeners exist. reactHost builds a ReactHostImpl on first read. It joins a
 * fixed package list, a delegate around a Hermes instance, and a component factory that is
 * registered before the host uses it. onConfigurationChanged shares the listener set-up from
 * onCreate, so whichever runs first builds the listeners and the other reuses them.
 */
package com.alvirio.app

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.reactnative.skia.RNSkiaPackage
import com.swmansion.reanimated.ReanimatedPackage
import com.swmansion.worklets.WorkletsPackage

import java.io.IOException
import java.lang.ref.WeakReference

import unnamed.e24
import unnamed.ea4
import unnamed.eb1
import unnamed.f24
import unnamed.fh1
import unnamed.fi3
import unnamed.g71
import unnamed.h24
import unnamed.jb1
import unnamed.kb1
import unnamed.kx3
import unnamed.l63
import unnamed.o04
import unnamed.q24
import unnamed.sv2
import unnamed.w42
import unnamed.wl0
import unnamed.xv3
import unnamed.ya3
import unnamed.z62
import unnamed.zk

class MainApplication : Application() {

  /**
   * Every read throws, so callers must go through reactHost instead.
   */
  val reactNativeHost: h24
    get() = throw RuntimeException("You should not use ReactNativeHost directly in the New Architecture")

  /**
   * The lazy block runs once per instance and is synchronized by default, so concurrent first
   * reads build at most one host here.
   */
  val reactHost: o04 by lazy {
    val context = applicationContext
    // The same classes appear more than once with different integer arguments (fi3 with 0, 1 and
    // 2; kx3 and zk with 0 and 1); the order of the list is kept as written.
    val packages: MutableList<q24> =
        listOf<q24>(
            sv2(), zk(0), fi3(1), eb1(), fi3(2), xv3(), fi3(0), ReanimatedPackage(), kx3(1), kx3(0),
            RNSkiaPackage(), SvgPackage(), zk(1), WorkletsPackage(),
        ).toMutableList()
    // The host is built once per process and shared.
    if (z62.i == null) {
      // Handlers from every entry of w42.E() are flattened into one list, which is given to the
      // delegate and later to kb1.
      val hostHandlers = w42.E().flatMap { it.createReactNativeHostHandlers(context) }
      // No host handler is expected; a registered one fails at each hook.
      val beforeDelegate = hostHandlers.iterator()
      if (beforeDelegate.hasNext()) throw g71.i(beforeDelegate)
      // The context is held only through a weak reference here, and the Hermes instance is created
      // with initHybrid(false).
      val delegate = jb1(
          WeakReference(context),
          packages,
          ".expo/.virtual-metro-entry",
          "index.android.bundle",
          hostHandlers,
          HermesInstance(HermesInstance.initHybrid(false)),
      )
      // The factory is filled by DefaultComponentsRegistry before the host is constructed with it.
      val componentFactory = ComponentFactory()
      DefaultComponentsRegistry.register(componentFactory)
      val beforeHost = hostHandlers.iterator()
      if (beforeHost.hasNext()) throw g71.i(beforeHost)
      val host = ReactHostImpl(context, delegate, componentFactory)
      val afterHost = hostHandlers.iterator()
      if (afterHost.hasNext()) throw g71.i(afterHost)
      // kb1 is added only after the host exists and receives the same handler list the delegate
      // got.
      host.r.add(kb1(hostHandlers))
      z62.i = host
    }
    // Returns whichever host is stored, so a host stored before this first read is reused and not
    // rebuilt.
    z62.i!!
  }

  override fun onCreate() {
    super.onCreate()
    // "stable" uppercases to "STABLE"; if valueOf rejects it, the fallback is also STABLE, so both
    // paths give the same level.
    l63.b =
        try {
          ea4.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ea4.STABLE
        }
    try {
      // Native libraries must be loaded before the C++ feature-flag override below; on IOException
      // the exception goes to fh1.i and onCreate returns, skipping the flags, edge-to-edge and
      // listeners.
      SoLoader.init(this, OpenSourceMergedSoMapping)
    } catch (e: IOException) {
      fh1.i(e)
      return
    }
    // Feature-flag defaults follow the release level.
    when (l63.b.ordinal) {
      0 -> ReactNativeFeatureFlagsCxxInterop.override(f24(0))
      1 -> ReactNativeFeatureFlagsCxxInterop.override(e24(0))
      2 -> ReactNativeFeatureFlagsCxxInterop.override(e24(1))
      else -> {
        // An ordinal above 2 calls fh1.j and returns early, so e24.r, edge-to-edge and the
        // listeners are skipped.
        fh1.j()
        return
      }
    }
    e24.r()
    setEdgeToEdgeFeatureFlagOn()
    // Listeners are built only when none are stored yet, and the result is stored for later calls.
    var listeners = wl0.e
    if (listeners == null) {
      val created = w42.E().flatMap { it.createApplicationLifecycleListeners(this) }
      wl0.e = created
      listeners = created
    }
    // The listeners have nothing to do on create.
    for (listener in listeners) {
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    var listeners = wl0.e
    if (listeners == null) {
      val created = w42.E().flatMap { it.createApplicationLifecycleListeners(this) }
      wl0.e = created
      listeners = created
    }
    // Each listener passes the change on to the registered configuration callbacks.
    for (listener in listeners) {
      // The callbacks run once per listener: with two listeners each callback runs twice, and with
      // none no callback runs.
      for (callback in ya3.a) callback.invoke()
    }
  }
}
