/*
 * Lists launchable apps as maps sorted by their lowercased label. It renders each app's icon once
 * into a PNG cache under the cache dir and reuses those files on later calls.
 */
package com.alvirio.proxy

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri

import java.io.File
import java.io.FileOutputStream

/** Lists the device's launchable apps — package, label, icon and whether it is a system app. */
object InstalledApps {
  /**
   * Width and height of the rendered icon bitmap, in pixels.
   */
  private const val ICON = 96

  fun list(context: Context): List<Map<String, Any>> {
    val pm = context.packageManager
    val iconDir = File(context.cacheDir, "app-icons").apply { mkdirs() }

    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // An app with several launcher activities shows up once, because distinctBy keeps only the
    // first entry for each package.
    return pm.queryIntentActivities(launcher, 0)
      .map { it.activityInfo.applicationInfo }
      .distinctBy { it.packageName }
      .filter { it.packageName != context.packageName } // leave this app itself out
      .map { app ->
        // Render each icon once into the cache dir and hand out its file URI.
        val iconFile = File(iconDir, "${app.packageName}.png")
        // An existing file is never redrawn, so a changed icon keeps its old image until the
        // cached file is deleted.
        if (!iconFile.exists()) {
          // Rendering errors are swallowed and a partly written file is deleted; then the icon is "".
          runCatching {
            val bitmap: Bitmap = Bitmap.createBitmap(ICON, ICON, Bitmap.Config.ARGB_8888)
            val icon = pm.getApplicationIcon(app)
            // The bounds scale the drawable to fill the whole 96x96 bitmap.
            icon.setBounds(0, 0, ICON, ICON)
            icon.draw(Canvas(bitmap))
            // PNG is lossless, so the quality value of 100 has no effect.
            if (!FileOutputStream(iconFile).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }) iconFile.delete()
            bitmap.recycle()
          }.onFailure { iconFile.delete() }
        }
        mapOf(
          "package" to app.packageName,
          "name" to pm.getApplicationLabel(app).toString(),
          "icon" to if (iconFile.exists()) Uri.fromFile(iconFile).toString() else "",
          // A system app counts as one only while it has not been updated.
          "system" to ((app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
            (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0),
        )
      }
      .sortedBy { (it["name"] as String).lowercase() }
  }
}
