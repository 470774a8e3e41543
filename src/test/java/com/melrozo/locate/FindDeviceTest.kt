/*
 * Drives the find_device channel and its pushes through Host: a ring starts FindRingService, plays
 * a looping alarm, blinks the torch and shows a notification that opens the ring screen. Each ring
 * belongs to a command id; ringing and waitEnd ask about one command, and a ring ends as "phone",
 * "finder" or "time", while waitEnd answers null when its bound runs out. Host.pass moves the main
 * looper's clock, so timed steps happen only when a test lets time pass.
 */
package com.melrozo.locate

import android.app.NotificationManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import com.melrozo.truly_find_device.FindRingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State

class FindDeviceTest : HostTest() {

    private val find = "melrozo/find_device"
    private val ringId = FindRingService.NOTIFICATION_ID

    /**
     * Rings under command with the seconds as a string; for fromPlatform ios the tests expect the
     * ring text to say "from an iPhone".
     */
    private fun ring(command: String, seconds: String = "30") =
        call(find, "ring", "command" to command, "fromPlatform" to "ios", "seconds" to seconds)

    /**
     * Returns the Reply rather than its value, so a test can start the wait, then let time pass or
     * stop the ring, and read done and value afterwards; millis bounds the wait.
     */
    private fun waitEnd(command: String, millis: Int = 1000) =
        host.call(find, "waitEnd", mapOf("command" to command, "millis" to millis))

    private fun ringing(command: String) = call(find, "ringing", "command" to command)

    private fun notification(id: Int) = host.app.getSystemService(NotificationManager::class.java)!!
        .activeNotifications.firstOrNull { it.id == id }?.notification

    /** The Dart app's switch: this phone does not ring when asked. */
    private fun ringOff() = host.app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        .edit().putBoolean("flutter.truly_find_device.ring", false).commit()

    private fun page() = host.screen!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    /**
     * Text of the first ring-screen TextView that begins with start; first throws when none does,
     * which fails the test.
     */
    private fun line(start: String) =
        host.screenViews().filterIsInstance<TextView>().map { it.text.toString() }.first { it.startsWith(start) }

    @Test
    fun ringSoundsTheAlarmBlinksTheTorchAndNotifies() {
        assertEquals(true, ring("c1"))
        assertEquals(true, ringing("c1"))
        assertEquals(false, ringing("c2"))
        // Host records every MediaPlayer created, so the last one is the alarm this ring started.
        val alarm = shadowOf(host.sounds.last())
        assertEquals(State.STARTED, alarm.state)
        assertTrue(host.sounds.last().isLooping)
        val shown = notification(ringId)!!
        assertEquals("Rung by its owner from an iPhone", shown.extras.getString("android.text"))
        assertNotNull(shown.fullScreenIntent)
        val torch = shadowOf(host.app.getSystemService(CameraManager::class.java))
        val lit = torch.getTorchMode("0")
        // Half a second later the torch mode has changed, which is the blink.
        host.pass(500)
        assertNotEquals(lit, torch.getTorchMode("0"))
    }

    @Test
    fun theSameCommandDoesNotRestartAndAnotherReplacesIt() {
        ring("c1")
        // Ringing c1 again five seconds later keeps this end time, while c2 ends c1 as the
        // finder's and rings on its own.
        val endsAt = FindRingService.endsAt
        host.pass(5000)
        assertEquals(true, ring("c1"))
        assertEquals(endsAt, FindRingService.endsAt)
        ring("c2")
        assertEquals("finder", waitEnd("c1").value)
        assertEquals(true, ringing("c2"))
    }

    @Test
    fun ringOffOrNoCommandRingsNothing() {
        // With no command the call still answers true, but no service starts; with the ring switch
        // off it answers false.
        assertEquals(true, call(find, "ring", "seconds" to "30"))
        assertNull(host.service)
        ringOff()
        assertEquals(false, ring("c1"))
        assertNull(host.service)
        assertNull(notification(ringId))
    }

    @Test
    fun testRingRingsEvenWithRingOff() {
        ringOff()
        // The test ring uses the command test and ignores the switch.
        assertEquals(true, call(find, "testRing"))
        assertEquals(true, ringing("test"))
        assertEquals("Testing the ring", notification(ringId)!!.extras.getString("android.text"))
    }

    @Test
    fun stopRingEndsItAsThePhone() {
        ring("c1")
        // The wait starts before the stop, with a 60 s bound, so it is still open when stopRing
        // ends the ring as the phone.
        val end = waitEnd("c1", 60_000)
        call(find, "stopRing")
        assertEquals("phone", end.value)
        assertEquals(false, ringing("c1"))
        // The alarm player is released, which the shadow shows as END, and the notification and
        // the service are gone.
        assertEquals(State.END, shadowOf(host.sounds.last()).state)
        assertNull(notification(ringId))
        assertNull(host.service)
    }

    @Test
    fun theNotificationsStopActionEndsTheRing() {
        ring("c1")
        host.tap(ringId, "Stop ringing")
        assertEquals("phone", waitEnd("c1").value)
    }

    @Test
    fun theRingScreenShowsCountsDownFlashesAndItsButtonStops() {
        ring("c1")
        // Tapping the notification body starts the ring activity, which Host builds as screen.
        host.tap(ringId)
        line("Rung by its owner from an iPhone")
        val left = line("Stops by itself in")
        val color = (page().background as ColorDrawable).color
        // Five seconds change the countdown line; a further half second changes the page
        // background, the flash.
        host.pass(5000)
        assertNotEquals(left, line("Stops by itself in"))
        host.pass(500)
        assertNotEquals(color, (page().background as ColorDrawable).color)
        host.press("Stop ringing")
        assertEquals("phone", waitEnd("c1").value)
        assertNull(host.screen)
    }

    @Test
    fun aRingEndsByItselfWhenItsSecondsRunOut() {
        ring("c1", seconds = "30")
        val end = waitEnd("c1", 60_000)
        // A 30 s ring is still open at 29 s and ends as time at 30 s.
        host.pass(29_000)
        assertEquals(false, end.done)
        host.pass(1_000)
        assertEquals("time", end.value)
        assertEquals(false, ringing("c1"))
    }

    @Test
    fun waitEndIsNullOnTimeoutOrForAnUnknownCommand() {
        // An unknown command answers null at once; a ring that outlasts the 1000 ms bound answers
        // null with done true.
        assertEquals(null, waitEnd("nosuch").value)
        ring("c1")
        val end = waitEnd("c1", 1000)
        host.pass(1000)
        assertEquals(true, end.done)
        assertEquals(null, end.value)
    }

    @Test
    fun loudPingPlaysOneDongAtATime() {
        assertEquals(true, call(find, "loudPing", "volume" to 0.5))
        val dong = shadowOf(host.sounds.last())
        assertEquals(0.5f, dong.leftVolume)
        // While the 1.5 s dong that Host gives the notification sound still plays, another ping
        // answers false; after 2000 ms it has ended and been released, so a ping plays again.
        assertEquals(false, call(find, "loudPing"))
        host.pass(2000)
        assertEquals(State.END, dong.state)
        assertEquals(true, call(find, "loudPing"))
        host.pass(2000)
        ring("c1")
        // A ring blocks pings too.
        assertEquals(false, call(find, "loudPing"))
    }

    @Test
    fun locatedNotifies() {
        call(find, "located")
        assertTrue(notification(7602)!!.extras.getString("android.text")!!.startsWith("This phone's location was sent"))
    }

    @Test
    fun aboutThisPhone() {
        val about = call(find, "about") as Map<*, *>
        assertEquals("Android ${Build.VERSION.RELEASE} (SDK 35)", about["osVersion"])
        assertEquals(setOf("osVersion", "make", "model"), about.keys)
    }

    @Test
    fun fullScreenAndDoNotDisturbAccess() {
        // Both are false with nothing granted; granting policy access makes dndAccess true, and
        // the access screen opens.
        assertEquals(false, call(find, "fullScreenAllowed"))
        assertEquals(false, call(find, "dndAccess"))
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        assertEquals(true, call(find, "dndAccess"))
        assertEquals(true, call(find, "openDndAccess"))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, host.started.single().action)
    }

    @Test
    fun pushesRingPingAndStop() {
        // A ring push with lead false rings nothing.
        host.push(mapOf("type" to "find", "find" to "ring", "command" to "p1", "lead" to "false"))
        assertEquals(false, ringing("p1"))
        host.push(mapOf("type" to "find", "find" to "ring", "command" to "p1", "seconds" to "x"))
        assertEquals(true, ringing("p1"))
        // Seconds that do not parse ring for 120.
        assertEquals(120_000L, FindRingService.endsAt - SystemClock.elapsedRealtime())
        // A stop push ends the ring as the finder's, not the phone's.
        host.push(mapOf("type" to "find", "find" to "stop", "command" to "p1"))
        assertEquals("finder", waitEnd("p1").value)
        val played = host.sounds.size
        // A loud_ping push plays one new sound, its volume parsed from the string 0.25.
        host.push(mapOf("type" to "find", "find" to "loud_ping", "command" to "p2", "volume" to "0.25"))
        assertEquals(played + 1, host.sounds.size)
        assertEquals(0.25f, shadowOf(host.sounds.last()).leftVolume)
    }
}
