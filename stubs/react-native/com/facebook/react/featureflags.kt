/* Stand-in for React Native's C++ feature-flag bridge: it keeps the provider it was given. */
package com.facebook.react.internal.featureflags

object ReactNativeFeatureFlagsCxxInterop {
  var provider: Any? = null

  fun override(provider: Any) {
    this.provider = provider
  }
}
