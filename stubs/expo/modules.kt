/* Stand-in for the Expo modules runtime's module definitions (expo.modules.kotlin.modules). */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  internal lateinit var def: ModuleDefinitionBuilder

  abstract fun definition(): ModuleDefinitionBuilder

  /** Reaches JavaScript only for events that the definition declares. */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    if (name in def.events) appContext.onEvent?.invoke(def.name, name, body)
  }
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class FunctionEntry(val async: Boolean, val arity: Int, val body: (List<Any?>) -> Any?)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("UNCHECKED_CAST", "FunctionName")
class ModuleDefinitionBuilder {
  var name = ""; private set
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, FunctionEntry>()
  val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  var onCreate: (() -> Unit)? = null; private set
  var onDestroy: (() -> Unit)? = null; private set

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult += body }

  fun Function(name: String, body: () -> Any?) = add(name, false, 0) { body() }
  /**
   * Arguments are cast by position without checks, so a wrong type fails only where the body uses
   * it and extra arguments are ignored. Expo's own runtime converts each argument and rejects a
   * wrong count or type.
   */
  fun <R, P0> Function(name: String, body: (P0) -> R) = add(name, false, 1) { body(it[0] as P0) }
  fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) = add(name, false, 2) { body(it[0] as P0, it[1] as P1) }
  fun AsyncFunction(name: String, body: () -> Any?) = add(name, true, 0) { body() }
  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) = add(name, true, 1) { body(it[0] as P0) }
  fun <R, P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    add(name, true, 3) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  private fun add(name: String, async: Boolean, arity: Int, body: (List<Any?>) -> Any?) {
    functions[name] = FunctionEntry(async, arity, body)
  }
}
