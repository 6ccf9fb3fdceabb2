/* Stand-in for React Native's bridgeless host: it keeps what it was built with. */
package com.facebook.react.runtime

import android.content.Context
import unnamed.jb1
import unnamed.kb1
import unnamed.o04
import com.facebook.react.fabric.ComponentFactory

class ReactHostImpl(val context: Context, val delegate: jb1, val componentFactory: ComponentFactory) : o04 {
  /** The instance-event listeners. */
  val r = mutableListOf<kb1>()
}
