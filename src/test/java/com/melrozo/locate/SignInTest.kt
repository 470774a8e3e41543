/*
 * Drives the shared sign-in channel through HostTest's call helper and checks each result either
 * in the row the app's own provider serves or in the channel's answer.
 */
package com.melrozo.locate

import android.Manifest
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : HostTest() {

    private val signIn = "trustedmutuals/shared_sign_in"

    /** The row this app's provider serves the other suite apps. */
    private fun served(): List<Any>? =
        host.app.contentResolver.query(Uri.parse("content://com.melrozo.locate.signin"), null, null, null, null)!!
            .use { if (it.moveToFirst()) listOf(it.getLong(0), it.getString(1)) else null }

    @Test
    fun publishServesTheLoginUntilCleared() {
        assertEquals(null, served())
        // userId goes in as an Int but comes back through getLong, hence 42L.
        call(signIn, "publish", "userId" to 42, "userKey" to "k42")
        assertEquals(listOf(42L, "k42"), served())
        call(signIn, "clear")
        assertEquals(null, served())
    }

    @Test
    fun publishWritesNothingWithoutIdOrKey() {
        call(signIn, "publish", "userKey" to "k42")
        // An empty userKey counts as missing, like the absent userId above.
        call(signIn, "publish", "userId" to 42, "userKey" to "")
        assertEquals(null, served())
    }

    @Test
    fun findTakesTheLoginOfASuiteAppSignedWithTheSameKey() {
        host.suiteApp("org.renlebex.android", 7, "other", Host.OTHER_KEY)
        // A suite app signed with Host.OTHER_KEY is skipped, so find answers null.
        assertEquals(null, call(signIn, "find"))
        host.suiteApp("com.melrozo.hub", 9, "k9")
        assertEquals(mapOf("userId" to 9L, "userKey" to "k9", "from" to "com.melrozo.hub"), call(signIn, "find"))
    }

    @Test
    fun ownerNameNeedsReadContacts() {
        host.profile("  Ann Lee ")
        assertEquals(null, call(signIn, "ownerName"))
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The name comes back trimmed of its surrounding spaces.
        assertEquals("Ann Lee", call(signIn, "ownerName"))
    }
}
