/*
 * Stand-ins for the minified React Native and Expo classes that MainApplication calls, under their
 * minified names. They keep what they are given so the app's effects can be seen.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.util.Log
import java.lang.ref.WeakReference

/** The old-architecture host type; never built. */
interface h24

/** A React host. */
interface o04

/** A React package. */
interface q24

class sv2 : q24
class eb1 : q24
class xv3 : q24
/** Packages merged into one class; n picks one. */
data class zk(val n: Int) : q24
data class fi3(val n: Int) : q24
data class kx3(val n: Int) : q24

/** The app's one Expo package: no host handlers, one lifecycle listener. */
class w42 {
  fun createReactNativeHostHandlers(context: Context): List<Any> = emptyList()

  /** The listener passes configuration changes on to the callbacks in ya3. */
  fun createApplicationLifecycleListeners(app: Application): List<Any> = listOf(ya3)

  companion object {
    fun E() = listOf(w42())
  }
}

object g71 {
  fun i(handlers: Iterator<Any>) = IllegalStateException("React host handlers are not supported: ${handlers.next()}")
}

/** The host delegate. */
class jb1(
  val context: WeakReference<Context>,
  val packages: List<q24>,
  val jsMainModulePath: String,
  val bundleAssetName: String,
  val handlers: List<Any>,
  val jsRuntime: Any,
)

/** The instance-event listener. */
class kb1(val handlers: List<Any>)

/** The process's one host. */
object z62 {
  var i: o04? = null
}

enum class ea4 { EXPERIMENTAL, CANARY, STABLE }

/** The release level. */
object l63 {
  lateinit var b: ea4
}

/** Feature-flag providers for the levels. */
data class f24(val n: Int)
data class e24(val n: Int) {
  companion object {
    /** Runs after the override; the native flags it settles are not here. */
    fun r() {}
  }
}

object fh1 {
  fun i(e: Throwable) {
    Log.e("ReactNative", "native loader failed", e)
  }

  fun j() {
    Log.e("ReactNative", "unknown release level")
  }
}

/** The cached lifecycle listeners. */
object wl0 {
  var e: List<Any>? = null
}

/** The registered configuration-change callbacks. */
object ya3 {
  val a = mutableListOf<() -> Unit>()
}
