package com.melrozo.locate

import android.os.BatteryManager
import org.json.JSONArray
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): runs MainActivity under Robolectric and plays the Flutter app's part, one
 * line of LOCATE_START at a time. Not a test: Surefire runs it only when named, as -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        val host = Host { println("  $it") }
        for (line in System.getenv("LOCATE_START").orEmpty().lines().filter { it.isNotBlank() }) {
            println("> $line")
            val words = line.trim().split(Regex("\\s+"))
            val rest = words.drop(1)
            when (words[0]) {
                "push" -> host.push(arguments(rest).orEmpty().mapValues { it.value.toString() })
                "wait" -> host.pass(rest[0].toLong())
                "answer" -> host.answer(rest[0] == "grant")
                "tap" -> host.tap(rest[0].toInt(), rest.drop(1).joinToString(" ").ifEmpty { null })
                "press" -> host.press(rest.joinToString(" "))
                "battery" -> host.battery(
                    rest[0].toInt(), 100,
                    if (rest.getOrNull(1) == "charging") BatteryManager.BATTERY_STATUS_CHARGING
                    else BatteryManager.BATTERY_STATUS_DISCHARGING,
                ).also { host.settle() }
                "suite" -> host.suiteApp(
                    rest[0], rest[1].toLong(), rest[2],
                    if (rest.getOrNull(3) == "other-key") Host.OTHER_KEY else Host.SUITE_KEY,
                )
                "profile" -> host.profile(rest.joinToString(" "))
                else -> host.call(words[0], rest[0], arguments(rest.drop(1)))
            }
        }
        host.close()
    }

    /** `key=text` gives a string; `key:=json` a number, true/false or a list, as Dart sends them. */
    private fun arguments(words: List<String>): Map<String, Any?>? = if (words.isEmpty()) null
    else words.associate { word ->
        val typed = word.substringBefore('=').endsWith(":")
        val key = word.substringBefore('=').removeSuffix(":")
        val text = word.substringAfter('=')
        key to if (!typed) text else when (val value = JSONTokener(text).nextValue()) {
            is JSONArray -> (0 until value.length()).map { value.get(it) }
            else -> value
        }
    }
}
