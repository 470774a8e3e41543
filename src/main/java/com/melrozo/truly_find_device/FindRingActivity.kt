/*
 * Builds the lock-screen page in code from the ring in FindRingService.current and the deadline in
 * FindRingService.endsAt, then flashes it and counts down on the main looper. The stop button asks
 * the service to stop with BY_PHONE. The page finishes when the service calls it through onEnded,
 * or on resume if no ring is current. onCreate registers the listener and posts both runnables,
 * and onDestroy removes all three.
 */
package com.melrozo.truly_find_device

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Date

/**
 * Shown over the lock screen while a ring is on, with a button to stop it.
 */
class FindRingActivity : Activity() {

  /**
   * Page, stopButton and countdown are set in onCreate before flash and tick are first posted,
   * which is what their !! uses rely on.
   */
  private var page: LinearLayout? = null
  private var stopButton: Button? = null
  private var countdown: TextView? = null
  private var lit = false
  /**
   * Every TextView made by text() goes here, so flash can recolour them all, dimmed lines
   * included.
   */
  private val words = ArrayList<TextView>()
  private val main = Handler(Looper.getMainLooper())

  private val navy = Color.rgb(0x0D, 0x1B, 0x2A)

  /**
   * Kept as a field so onDestroy can remove the same instance. Finishing is posted so it runs on
   * the main thread.
   */
  private val ended: (String, String) -> Unit = { _, _ -> main.post { finish() } }

  // Flashes the whole screen, text included, every half second.
  private val flash = object : Runnable {
    override fun run() {
      lit = !lit
      page!!.setBackgroundColor(if (lit) Color.WHITE else navy)
      for (word in words) word.setTextColor(if (lit) navy else Color.WHITE)
      stopButton!!.setTextColor(if (lit) Color.WHITE else navy)
      (stopButton!!.background as? GradientDrawable)?.setColor(if (lit) navy else Color.WHITE)
      // Reposts itself every 500 ms, so one light-and-dark cycle takes a second.
      main.postDelayed(this, 500L)
    }
  }

  private val tick = object : Runnable {
    override fun run() {
      // endsAt is on the elapsedRealtime clock; 125,900 ms left gives 125 s and shows "2:05". Past
      // the deadline it stays at 0:00.
      val left = ((FindRingService.endsAt - SystemClock.elapsedRealtime()) / 1000L).coerceAtLeast(0L)
      countdown!!.text =
        "Stops by itself in %d:%02d".format(left / 60, left % 60)
      main.postDelayed(this, 500L)
    }
  }

  /**
   * Converts dp to whole pixels; dp(28) at density 3 gives 84.
   */
  private fun dp(value: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

  private fun text(value: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
    text = value
    textSize = sp
    setTextColor(color)
    gravity = Gravity.CENTER
    if (bold) typeface = Typeface.DEFAULT_BOLD
    words.add(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Shows over the lock screen and turns the screen on.
    if (Build.VERSION.SDK_INT >= 27) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
      )
    }
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Full brightness while this screen is up.
    window.attributes = window.attributes.also { parameters -> parameters.screenBrightness = 1f }

    // A ring that ended before this page was created closes it at once.
    val ring = FindRingService.current ?: return finish()
    // Wall-clock start recovered from elapsed time: with endsAt 1,000,000, seconds 120 and now
    // 910,000, the ring started 30 s before the current time.
    val started = System.currentTimeMillis() - (SystemClock.elapsedRealtime() -
      (FindRingService.endsAt - ring.seconds * 1000L))
    val dim = Color.argb(200, 255, 255, 255)

    page = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      setBackgroundColor(navy)
      setPadding(dp(28), dp(48), dp(28), dp(36))
    }

    page!!.addView(text(applicationInfo.loadLabel(packageManager).toString().uppercase(), 13f, dim, true).apply {
      letterSpacing = 0.15f
    })

    page!!.addView(text("Finding this phone", 30f, Color.WHITE, true).apply {
      setPadding(0, dp(18), 0, dp(10))
    })

    // Uses the device's 12 or 24 hour setting.
    val startTime = DateFormat.getTimeFormat(this).format(Date(started))
    page!!.addView(text(
      if (ring.test) "Testing the ring, $startTime" else "Rung by its owner from ${ring.fromWords()}, $startTime",
      16f,
      dim,
    ))

    // Left empty here; tick fills it.
    page!!.addView(text("", 15f, dim).apply { setPadding(0, dp(6), 0, dp(40)); countdown = this })

    stopButton = Button(this).apply {
      text = "Stop ringing"
      textSize = 20f
      setTextColor(navy)
      typeface = Typeface.DEFAULT_BOLD
      isAllCaps = false
      // Flash recolours this through a GradientDrawable cast, so another background type would
      // stop the button flashing.
      background = GradientDrawable().apply {
        cornerRadius = dp(32).toFloat()
        setColor(Color.WHITE)
      }
      // Closing is left to the ended callback, not done here.
      setOnClickListener { FindRingService.stop(this@FindRingActivity, FindRing.BY_PHONE) }
    }
    page!!.addView(stopButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)))

    if (!ring.test) {
      page!!.addView(text(
        "Not your phone? Its owner is looking for it and can see where it is.",
        14f,
        dim,
      ).apply { setPadding(0, dp(28), 0, 0) })
    }

    setContentView(page!!)

    FindRingService.onEnded.add(ended)
    main.post(tick)
    main.post(flash)
  }

  override fun onResume() {
    super.onResume()
    // Closes if the ring ended meanwhile.
    if (FindRingService.current == null) finish()
  }

  override fun onDestroy() {
    FindRingService.onEnded.remove(ended)
    main.removeCallbacks(tick)
    main.removeCallbacks(flash)
    super.onDestroy()
  }
}
