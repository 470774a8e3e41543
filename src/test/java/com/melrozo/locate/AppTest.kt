/*
 * Starts one Host and checks that each of the five plugins answers on the MainActivity engine; the
 * battery level 80 comes from the Host's 80-of-100 battery broadcast.
 */
package com.melrozo.locate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTest : HostTest() {

    @Test
    fun startsWithTheFivePluginsOnItsEngine() {
        assertEquals(80, call("melrozo/battery", "level"))
        assertNotNull(call("trustedmutuals/device", "deviceKey"))
        assertEquals(null, call("trustedmutuals/shared_sign_in", "find"))
        assertTrue(call("melrozo/find_device", "about") is Map<*, *>)
        // The permissions plugin has the activity: an ask puts up the OS dialog.
        assertEquals(false, host.call("melrozo/permissions", "ask", mapOf("kind" to "contacts")).done)
        // A method no plugin knows gets notImplemented, which Reply records as this text.
        assertEquals("not implemented", host.call("melrozo/battery", "nosuchmethod").text)
    }
}
