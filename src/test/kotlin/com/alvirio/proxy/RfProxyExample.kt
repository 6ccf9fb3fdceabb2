/*
 * The start: the host's part around the app. Robolectric starts MainApplication from the manifest,
 * the Expo stand-in hosts the registered modules, and the calls are made as JavaScript makes them,
 * with the profile file given as -Dprofile=<path>. Run by the README's start command.
 */
package com.alvirio.proxy

import android.app.Activity
import android.content.Intent
import com.alvirio.app.MainApplication
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RfProxyExample {
  @Test fun run() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    println("react host: ${app.reactHost}")
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val expo = AppContext(app).apply { currentActivity = activity }
    expo.onEvent = { _, name, body -> println("$name $body") }
    fun call(function: String, vararg args: Any?): Any? {
      val answer = expo.call("RfProxy", function, *args)
      return (if (answer is Promise) answer.value ?: answer.error else answer).also { println("$function -> $it") }
    }
    fun nextStartedService(): Intent = shadowOf(app).nextStartedService

    call("state")
    call("apps")
    call("ping", "127.0.0.1", 1080, true)
    val start = expo.call("RfProxy", "start", File(System.getProperty("profile")).readText(), listOf<String>()) as Promise
    // The system's consent dialog, answered yes.
    println("consent asked: ${shadowOf(activity).nextStartedActivityForResult.intent}")
    expo.onActivityResult(activity, 7912, Activity.RESULT_OK, null)
    println("start -> ${start.value}")
    val service = Robolectric.buildService(RfVpnService::class.java, nextStartedService()).create().startCommand(0, 1)
    while (RfVpnService.state == "connecting" || RfVpnService.state == "disconnected") Thread.sleep(10)
    call("groups")
    call("mode")
    call("traffic")
    call("stop")
    service.withIntent(nextStartedService()).startCommand(0, 2)
    if (shadowOf(service.get()).isStoppedBySelf) service.destroy()
    call("state")
  }
}
