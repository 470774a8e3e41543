/*
 * Acts on a find push straight from its extras: a ring starts the ring service, a loud ping plays
 * a sound while the broadcast is held open, and a stop ends the ring as stopped by the finder. A
 * push whose type is not find, or that has no command, is dropped. Any exception is logged, not
 * rethrown.
 */
package com.melrozo.truly_find_device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Runs the find command as the push arrives, with no engine and no tap.
 */
class FindPushReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    try {
      val data = intent.extras ?: return
      if (data.getString("type") != "find") return
      val command = data.getString("command") ?: return
      // A missing or unrecognised find value matches no branch and does nothing.
      when (data.getString("find") ?: return) {
        "ring" -> {
          if (!FindPrefs.ringOn(context)) return
          // Pushes marked lead=false do not ring.
          if (data.getString("lead") == "false") return
          // Seconds arrive as a string, so "90" gives 90; a missing or non-numeric value falls
          // back to FindRing.SECONDS, 120.
          FindRingService.ring(
            context,
            FindRing(
              command,
              data.getString("fromPlatform").orEmpty(),
              data.getString("fromName").orEmpty(),
              data.getString("seconds")?.toIntOrNull() ?: FindRing.SECONDS,
              false,
            ),
          )
        }
        "loud_ping" -> if (FindPrefs.ringOn(context)) {
          // Held open until the sound is done.
          val pending = goAsync()
          // When play returns false the broadcast is finished here at once; otherwise finishing is
          // left to the callback. Volume defaults to 1 when absent or unparsable.
          if (!LoudPing.play(context, data.getString("volume")?.toFloatOrNull() ?: 1f) {
              pending.finish()
            }) pending.finish()
        }
        "stop" -> FindRingService.stop(context, FindRing.BY_FINDER)
      }
    } catch (e: Exception) {
      Log.w("TrulyFind", "find push: $e")
    }
  }
}
