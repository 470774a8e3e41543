/*
 * Checks the permissions channel. check maps each asked kind to whether it applies, is granted or
 * is partly granted. ask answers only after the user answers the dialog that Host records, or at
 * once when there is no dialog to show. open and appSettings start settings screens, which Host
 * records as started.
 */
package com.melrozo.locate

import android.Manifest
import android.app.NotificationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

class PermissionsTest : HostTest() {

    private val permissions = "melrozo/permissions"

    /**
     * check takes a list of kinds and answers a map keyed by kind; this picks out the one asked.
     */
    private fun check(kind: String) = (call(permissions, "check", "kinds" to listOf(kind)) as Map<*, *>)[kind]

    private fun state(applies: Boolean, granted: Boolean, partial: Boolean) =
        mapOf("applies" to applies, "granted" to granted, "partial" to partial)

    @Test
    fun checkAGroupIsGrantedWhenAllItsDeclaredPermissionsAre() {
        // With only coarse location granted the group is partial, not granted; with fine location
        // as well it is granted.
        assertEquals(state(true, false, false), check("location"))
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertEquals(state(true, false, true), check("location"))
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(state(true, true, false), check("location"))
        // Nothing of the camera group is declared.
        assertEquals(state(false, false, false), check("camera"))
    }

    @Test
    fun checkSpecialAccess() {
        // Do Not Disturb is read from the notification manager's policy access, not from a runtime
        // grant.
        assertEquals(state(true, false, false), check("doNotDisturb"))
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        assertEquals(state(true, true, false), check("doNotDisturb"))
        // Declared nowhere, granted or not.
        assertEquals(state(false, false, false), check("overlay"))
        // An unknown kind answers the same all-false state.
        assertEquals(state(false, false, false), check("nosuchkind"))
    }

    @Test
    fun askShowsTheDialogAndAnswersWithTheUsersAnswer() {
        // The reply stays open while the dialog is up; Host.answer grants the asked names and
        // hands the result to MainActivity, which then answers true.
        val asked = host.call(permissions, "ask", mapOf("kind" to "contacts"))
        assertEquals(false, asked.done)
        host.answer(grant = true)
        assertEquals(true, asked.value)
        assertEquals(state(true, true, false), check("contacts"))
    }

    @Test
    fun askAgainAfterAPermanentDenialAnswersTheStateWithoutADialog() {
        val first = host.call(permissions, "ask", mapOf("kind" to "location"))
        host.answer(grant = false)
        assertEquals(false, first.value)
        // After the denial, a second ask for location answers false at once and puts up no dialog.
        val again = host.call(permissions, "ask", mapOf("kind" to "location"))
        assertEquals(true, again.done)
        assertEquals(false, again.value)
    }

    @Test
    fun askForAKindWithNoDialogAnswersItsState() {
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        // Do Not Disturb has no dialog, so ask answers its current state.
        assertEquals(true, call(permissions, "ask", "kind" to "doNotDisturb"))
    }

    @Test
    fun openShowsTheKindsSettingsScreen() {
        assertEquals(true, call(permissions, "open", "kind" to "doNotDisturb"))
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, host.started.last().action)
        assertEquals(true, call(permissions, "appSettings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, host.started.last().action)
    }

    @Test
    fun bluetoothAudioWhenABluetoothOutputIsConnected() {
        // There are no output devices at first; one Bluetooth A2DP output makes the answer true.
        assertEquals(false, call(permissions, "bluetoothAudio"))
        shadowOf(host.app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build())
        )
        assertEquals(true, call(permissions, "bluetoothAudio"))
    }
}
