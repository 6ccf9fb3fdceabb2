/*
 * Stand-in for React Native's SoLoader, whose native libraries do not load on this JVM: it only
 * keeps what init was given.
 */
package com.facebook.soloader

import android.content.Context

object SoLoader {
  var mapping: Any? = null

  fun init(context: Context, mapping: Any) {
    this.mapping = mapping
  }
}
