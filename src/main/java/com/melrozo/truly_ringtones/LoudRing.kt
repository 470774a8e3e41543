package com.melrozo.truly_ringtones

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Sounds to find a phone by, played as alarms so that they are heard when the ringer is off: the
 * alarm tone looping, or one short dong.
 */
class LoudRing(context: Context) {

    private val context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private var player: MediaPlayer? = null
    private val timeUp = Runnable { stop() }

    /** Loops the alarm tone until [stop] or until [maxMillis] have passed; a second start restarts it. */
    fun start(maxMillis: Long) {
        stop()
        val tone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)
            ?: Settings.System.DEFAULT_ALARM_ALERT_URI
        player = play(tone, 1f) { it.isLooping = true } ?: return
        handler.postDelayed(timeUp, maxMillis)
    }

    /** Stops the alarm tone; nothing happens when none plays. */
    fun stop() {
        handler.removeCallbacks(timeUp)
        player?.release()
        player = null
    }

    /** Plays the notification sound once at [volume]; [onDone] runs once, when it ends or fails. */
    fun dong(volume: Float, onDone: () -> Unit) {
        var done = false
        val finish = { sound: MediaPlayer ->
            sound.release()
            if (!done) {
                done = true
                onDone()
            }
        }
        play(Settings.System.DEFAULT_NOTIFICATION_URI, volume) { sound ->
            sound.setOnCompletionListener { finish(it) }
            sound.setOnErrorListener { it, _, _ -> finish(it); true }
        } ?: onDone()
    }

    /** Starts [uri] at [volume] with alarm usage; null when it cannot play. */
    private fun play(uri: Uri, volume: Float, setUp: (MediaPlayer) -> Unit): MediaPlayer? {
        val sound = MediaPlayer()
        return try {
            sound.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            sound.setDataSource(context, uri)
            sound.setVolume(volume, volume)
            setUp(sound)
            sound.prepare()
            sound.start()
            sound
        } catch (e: Exception) {
            sound.release()
            null
        }
    }
}
