/*
 * Checks what MainApplication sets up under Robolectric. After start-up, l63.b must be ea4.STABLE,
 * SoLoader must hold OpenSourceMergedSoMapping, the C++ feature-flag provider must be e24(1) and
 * edge-to-edge must be on. onCreate must register one listener list in wl0.e and keep it on later
 * calls. reactHost must be built once as a ReactHostImpl with a fixed package order, stored in
 * z62.i and returned again from there. Configuration changes must run each callback in ya3.a once.
 */
package com.alvirio.app

import android.content.res.Configuration
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import com.horcrux.svg.SvgPackage
import com.reactnative.skia.RNSkiaPackage
import com.swmansion.reanimated.ReanimatedPackage
import com.swmansion.worklets.WorkletsPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.e24
import unnamed.ea4
import unnamed.l63
import unnamed.o04
import unnamed.wl0
import unnamed.ya3
import unnamed.z62

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  private val app: MainApplication = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * With z62.i cleared, reactHost builds a fresh host instead of returning one a previous test
   * left, and emptying ya3.a drops callbacks other tests added.
   */
  @Before fun reset() {
    z62.i = null
    ya3.a.clear()
  }

  @Test fun startSetsTheLevelFlagsAndListeners() {
    // These hold before this test calls onCreate, so they come from the onCreate Robolectric runs
    // when it creates the application.
    assertEquals(ea4.STABLE, l63.b)
    assertSame(OpenSourceMergedSoMapping, SoLoader.mapping)
    assertEquals(e24(1), ReactNativeFeatureFlagsCxxInterop.provider)
    assertTrue(isEdgeToEdgeFeatureFlagOn)
    // Cleared so the count below reflects only this call; the second onCreate must leave the very
    // same list rather than register again.
    wl0.e = null
    app.onCreate()
    val listeners = wl0.e!!
    assertEquals(1, listeners.size)
    app.onCreate()
    assertSame(listeners, wl0.e)
  }

  @Test fun reactHostIsBuiltOnceWithThePackagesAndDelegate() {
    val host = app.reactHost as ReactHostImpl
    // Each package's toString is cut to its simple class name, e.g.
    // "com.horcrux.svg.SvgPackage@1b2c" gives "SvgPackage", and the order is checked as well as
    // the contents.
    assertEquals(
      listOf("sv2", "zk(n=0)", "fi3(n=1)", "eb1", "fi3(n=2)", "xv3", "fi3(n=0)", "ReanimatedPackage", "kx3(n=1)",
        "kx3(n=0)", "RNSkiaPackage", "SvgPackage", "zk(n=1)", "WorkletsPackage"),
      host.delegate.packages.map { it.toString().substringBefore('@').substringAfterLast('.') },
    )
    assertEquals(".expo/.virtual-metro-entry", host.delegate.jsMainModulePath)
    assertEquals("index.android.bundle", host.delegate.bundleAssetName)
    assertSame(app, host.delegate.context.get())
    assertTrue(host.componentFactory.registered)
    assertEquals(listOf(emptyList<Any>()), host.r.map { it.handlers })
    assertSame(host, z62.i)
    assertSame(host, app.reactHost)
    // Only reactHost is expected to work; asking for reactNativeHost must throw a
    // RuntimeException.
    assertThrows(RuntimeException::class.java) { app.reactNativeHost }
  }

  @Test fun aStoredHostIsReused() {
    // Any o04 found in z62.i is handed back as is, without building a ReactHostImpl.
    val stored = object : o04 {}
    z62.i = stored
    assertSame(stored, app.reactHost)
  }

  @Test fun configurationChangeRunsEachCallbackOncePerListener() {
    var runs = 0
    ya3.a += { runs++ }
    wl0.e = null
    app.onConfigurationChanged(Configuration())
    assertEquals(1, runs)
    // With wl0.e null beforehand, the configuration change also leaves one listener registered.
    assertEquals(1, wl0.e!!.size)
  }
}
