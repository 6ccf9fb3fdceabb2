/* Stand-in for the Hermes JS engine, which is native and does not run on this JVM. */
package com.facebook.react.runtime.hermes

class HermesInstance(val hybridData: Any) {
  companion object {
    fun initHybrid(allocInOldGenBeforeTTI: Boolean): Any = allocInOldGenBeforeTTI
  }
}
