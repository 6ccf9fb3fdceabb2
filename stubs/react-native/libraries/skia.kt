/* Stand-in for the React Native library package RNSkiaPackage; its native views do not run on this JVM. */
package com.reactnative.skia

class RNSkiaPackage : unnamed.q24
