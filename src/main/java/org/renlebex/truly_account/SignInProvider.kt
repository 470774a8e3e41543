package org.renlebex.truly_account

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * This app's `<package>.signin` provider: serves the login that "publish" stored to the other
 * suite apps, as one row of user id and key, or no row when none is published.
 */
class SignInProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val prefs = TrulyAccountPlugin.prefs(context!!)
        val row = MatrixCursor(arrayOf("userId", "userKey"))
        val userKey = prefs.getString("userKey", null)
        if (userKey != null) row.addRow(arrayOf<Any>(prefs.getLong("userId", 0L), userKey))
        return row
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?,
    ): Int = 0
}
