/* Stand-in for React Native's DefaultComponentsRegistry, which fills a Fabric component factory. */
package com.facebook.react.defaults

import com.facebook.react.fabric.ComponentFactory

object DefaultComponentsRegistry {
  fun register(factory: ComponentFactory) {
    factory.registered = true
  }
}
