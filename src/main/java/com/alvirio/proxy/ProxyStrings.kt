/*
 * Picks Chinese or English notification text from the language of the first configured locale.
 */
package com.alvirio.proxy

import android.content.Context

object ProxyStrings {
  private fun zh(context: Context): Boolean =
      context.resources.configuration.locales[0].language == "zh"

  fun connected(context: Context): String =
      if (zh(context)) "代理已连接" else "Proxy connected"

  fun disconnect(context: Context): String =
      if (zh(context)) "断开" else "Disconnect"
}
