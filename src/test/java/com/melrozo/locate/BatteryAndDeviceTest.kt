/*
 * Checks the battery and device channels against the phone state Host fakes: the sticky battery
 * broadcast, the power and activity manager shadows, the secure settings id and the activities the
 * app starts.
 */
package com.melrozo.locate

import android.app.ActivityManager
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BatteryAndDeviceTest : HostTest() {

    private val battery = "melrozo/battery"

    @Test
    fun levelIsAPercentRoundedDownOrMinusOne() {
        // 199 of 200 is 99.5 percent, which the level rounds down to 99; a scale of 0 answers -1
        // instead of dividing by zero.
        host.battery(199, 200, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(99, call(battery, "level"))
        host.battery(45, 0, BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(-1, call(battery, "level"))
    }

    @Test
    fun chargingWhenChargingOrFull() {
        // Host starts the battery discharging, so charging stays false until a charging or full
        // status is sent.
        assertEquals(false, call(battery, "charging"))
        host.battery(50, 100, BatteryManager.BATTERY_STATUS_CHARGING)
        assertEquals(true, call(battery, "charging"))
        host.battery(100, 100, BatteryManager.BATTERY_STATUS_FULL)
        assertEquals(true, call(battery, "charging"))
    }

    @Test
    fun restrictions() {
        assertEquals(false, call(battery, "unrestricted"))
        assertEquals(false, call(battery, "backgroundOff"))
        // Both answers are false on the shadow defaults and turn true once the shadows report
        // ignored optimizations and a background restriction.
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
        shadowOf(host.app.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        assertEquals(true, call(battery, "unrestricted"))
        assertEquals(true, call(battery, "backgroundOff"))
    }

    @Test
    fun openSettingsOpensTheAppInfoScreen() {
        assertEquals(true, call(battery, "openSettings"))
        // Host puts in started each activity that is neither the permission dialog nor the ring
        // screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.started.single().action)
    }

    @Test
    fun deviceKeyIsAndroidId() {
        Settings.Secure.putString(host.app.contentResolver, Settings.Secure.ANDROID_ID, "00ff00ff00ff00ff")
        assertEquals("00ff00ff00ff00ff", call("trustedmutuals/device", "deviceKey"))
    }
}
