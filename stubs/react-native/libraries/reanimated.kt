/* Stand-in for the React Native library package ReanimatedPackage; its native views do not run on this JVM. */
package com.swmansion.reanimated

class ReanimatedPackage : unnamed.q24
