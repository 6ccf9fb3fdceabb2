/*
 * Stand-in for the Expo modules runtime (expo.modules.kotlin), which needs React Native's native JS
 * runtime. It hosts the modules that expo-module.config.json names: creates them, runs their
 * lifecycle, dispatches calls by name, resolves promises, delivers events and activity results.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.OnActivityResultPayload
import org.json.JSONObject

/** The answer of an async call. */
class Promise {
  var settled = false; private set
  var value: Any? = null; private set
  var error: Throwable? = null; private set

  fun resolve(value: Any?) {
    if (!settled) { settled = true; this.value = value }
  }

  fun reject(error: Throwable) {
    if (!settled) { settled = true; this.error = error }
  }
}

class AppContext(val reactContext: Context?) {
  var currentActivity: Activity? = null
  val throwingActivity: Activity
    get() = currentActivity ?: throw IllegalStateException("there is no current activity")

  /** The JavaScript side's event listener: module name, event name, body. */
  var onEvent: ((String, String, Map<String, Any?>) -> Unit)? = null

  /** The registered modules by name, created and started. */
  val modules: Map<String, Module> = registered().associateBy { module ->
    module.appContext = this
    module.def = module.definition()
    module.def.name
  }.onEach { it.value.def.onCreate?.invoke() }

  private fun registered(): List<Module> {
    val config = javaClass.classLoader!!.getResource("expo-module.config.json").readText()
    val names = JSONObject(config).getJSONObject("android").getJSONArray("modules")
    return (0 until names.length()).map { Class.forName(names.getString(it)).getConstructor().newInstance() as Module }
  }

  /** Calls a function as JavaScript does: a Function answers its value, an AsyncFunction a promise. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val fn = modules.getValue(module).def.functions.getValue(function)
    if (!fn.async) return fn.body(args.toList())
    val promise = Promise()
    // A body with one parameter more than the arguments takes the promise and resolves it itself.
    val ownsPromise = fn.arity == args.size + 1
    try {
      val value = fn.body(if (ownsPromise) args.toList() + promise else args.toList())
      if (!ownsPromise) promise.resolve(value)
    } catch (e: Throwable) {
      promise.reject(e)
    }
    return promise
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    modules.values.forEach { module -> module.def.onActivityResult.forEach { it(activity, payload) } }
  }

  fun onDestroy() {
    modules.values.forEach { it.def.onDestroy?.invoke() }
  }
}
