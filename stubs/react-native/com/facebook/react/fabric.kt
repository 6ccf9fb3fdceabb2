/* Stand-in for Fabric's ComponentFactory; Fabric is native and does not run on this JVM. */
package com.facebook.react.fabric

class ComponentFactory {
  var registered = false
}
