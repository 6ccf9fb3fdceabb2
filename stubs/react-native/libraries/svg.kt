/* Stand-in for the React Native library package SvgPackage; its native views do not run on this JVM. */
package com.horcrux.svg

class SvgPackage : unnamed.q24
