/* Stand-in for the React Native library package WorkletsPackage; its native views do not run on this JVM. */
package com.swmansion.worklets

class WorkletsPackage : unnamed.q24
