package com.melrozo.truly_find_device

import android.content.Intent

/**
 * One ring, as the push sent it, carried through intents as extras.
 */
data class FindRing(
  val command: String,
  val fromPlatform: String,
  val fromName: String,
  val seconds: Int,
  val test: Boolean,
) {
  /**
   * The extra names must match those read back in from().
   */
  fun into(intent: Intent): Intent = intent
    .putExtra("command", command)
    .putExtra("fromPlatform", fromPlatform)
    .putExtra("fromName", fromName)
    .putExtra("seconds", seconds)
    .putExtra("test", test)

  // Where the ring came from, in words for the ring screen.
  fun fromWords(): String = when (fromPlatform) {
    "ios" -> "an iPhone"
    "android" -> "another Android device"
    "linux" -> "a Linux computer"
    "macos" -> "a Mac"
    "windows" -> "a Windows PC"
    "web" -> "a browser"
    else -> "another of its devices"
  }

  companion object {
    // Default ring length.
    const val SECONDS = 120

    // How a ring ended.
    const val BY_FINDER = "finder"
    /**
     * The ring screen's button reports BY_PHONE and a stop push reports BY_FINDER.
     */
    const val BY_PHONE = "phone"
    const val BY_TIME = "time"

    fun from(intent: Intent?): FindRing? {
      // Without a command there is no ring. Other extras default as for a push: empty names, 120
      // seconds, not a test.
      val command = intent?.getStringExtra("command") ?: return null
      return FindRing(
        command,
        intent.getStringExtra("fromPlatform").orEmpty(),
        intent.getStringExtra("fromName").orEmpty(),
        intent.getIntExtra("seconds", SECONDS),
        intent.getBooleanExtra("test", false),
      )
    }
  }
}
