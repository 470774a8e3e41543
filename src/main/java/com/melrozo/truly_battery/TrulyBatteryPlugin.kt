package com.melrozo.truly_battery

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * The charge level, whether it is charging, and whether the app is exempt from
 * battery optimisation or restricted in the background. Everything is read
 * fresh on every call rather than saved anywhere.
 *
 * Channel: melrozo/battery.
 */
class TrulyBatteryPlugin : FlutterPlugin {

  private var channel: MethodChannel? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val context = binding.applicationContext
    // The application context is captured, so the handler never holds an activity.
    channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
      // Unknown method names get notImplemented. If PowerManager is unavailable, unrestricted
      // reports true. backgroundOff is false below Android P, which has no such check.
      it.setMethodCallHandler { call, result ->
        when (call.method) {
          "level" -> result.success(level(context))
          "charging" -> result.success(charging(context))
          "unrestricted" -> result.success(
            (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
              ?.isIgnoringBatteryOptimizations(context.packageName) ?: true
          )
          "backgroundOff" -> result.success(
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
              (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
                ?.isBackgroundRestricted == true
          )
          "openSettings" -> result.success(openSettings(context))
          else -> result.notImplemented()
        }
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Cleared so that calls arriving after detaching do not reach this handler.
    channel?.setMethodCallHandler(null)
    channel = null
  }

  // The app info screen first, then the battery optimisation list; each is
  // tried until one opens.
  private fun openSettings(context: Context): Boolean {
    val screens = listOf(
      Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.packageName, null)
      ),
      Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
    )
    for (screen in screens) {
      try {
        // NEW_TASK is needed because this starts from an application context, not an activity.
        context.startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
      } catch (e: ActivityNotFoundException) {
      }
    }
    // False only when neither screen exists on this device.
    return false
  }

  companion object {
    const val CHANNEL = "melrozo/battery"

    // Returns 0-100, or -1 when Android cannot say.
    fun level(context: Context): Int {
      val status = status(context) ?: return -1
      val level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
      val scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
      // A scale of zero would divide by zero. Integer division rounds down, for example 45 of 50
      // gives 90 and 199 of 200 gives 99.
      if (level < 0 || scale <= 0) return -1
      return level * 100 / scale
    }

    fun charging(context: Context): Boolean {
      // A missing status reads as -1, which is neither state, so the result is false. A full
      // battery counts as charging.
      val status = status(context)?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
      return status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL
    }

    // Null rather than an exception when nothing is broadcasting it yet.
    private fun status(context: Context): Intent? = try {
      // A null receiver registers nothing and only returns the last sticky battery broadcast.
      context.applicationContext.registerReceiver(
        null,
        IntentFilter(Intent.ACTION_BATTERY_CHANGED),
      )
    } catch (e: Exception) {
      null
    }
  }
}
