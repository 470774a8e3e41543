/*
 * Plays one dong through a new LoudRing unless a find ring is current or an earlier dong is still
 * playing. The guard is cleared only in dong's completion callback, before onDone runs.
 */
package com.melrozo.truly_find_device

import android.content.Context
import com.melrozo.truly_ringtones.LoudRing

/** Plays a single loud dong, unless a find ring or another dong is already sounding. */
object LoudPing {

    @Volatile private var playing: LoudRing? = null

    /** Plays the one dong at [volume]. Returns false if something was already sounding. */
    fun play(context: Context, volume: Float, onDone: () -> Unit = {}): Boolean {
        if (FindRingService.current != null || playing != null) return false
        val player = LoudRing(context)
        playing = player
        player.dong(volume) {
            playing = null
            onDone()
        }
        return true
    }
}
