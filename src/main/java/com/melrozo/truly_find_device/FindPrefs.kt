package com.melrozo.truly_find_device

import android.content.Context
import android.content.SharedPreferences

/**
 * Whether Find my device is allowed at all, and whether this phone rings when
 * asked to. Stored in the same place shared_preferences writes to, so the app
 * switches and the ringing obeys without any channel.
 */
object FindPrefs {

  private const val PREFS = "FlutterSharedPreferences"
  /**
   * shared_preferences only sees keys carrying the "flutter." prefix, so Dart and this code share
   * these keys.
   */
  private const val FIND = "flutter.truly_find_device.find"
  private const val RING = "flutter.truly_find_device.ring"

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Find defaults to off and ringing to on until the app writes them.
   */
  fun findOn(context: Context): Boolean = prefs(context).getBoolean(FIND, false)

  fun ringOn(context: Context): Boolean = prefs(context).getBoolean(RING, true)

  // How a command ended, kept until someone asks.
  private const val ENDED = "flutter.truly_find_device.ended."

  fun ended(context: Context, command: String, how: String) {
    // There is one key per command. A second ending overwrites the first, and nothing here removes
    // it.
    prefs(context).edit().putString(ENDED + command, how).apply()
  }

  fun endedHow(context: Context, command: String): String? =
    prefs(context).getString(ENDED + command, null)

}
