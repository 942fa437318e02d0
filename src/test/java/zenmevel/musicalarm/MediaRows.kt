/*
 * Rows live in a companion map shared by every provider instance. install must run first in each
 * test, to drop rows left by earlier tests and to register the provider under the media authority.
 * query reads the map, and openFile reuses query to find a row's _data path.
 */
package zenmevel.musicalarm

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import java.io.File

/** The device's media store for tests: rows the test makes, served through the content resolver. */
class MediaRows : ContentProvider() {
    companion object {
        /**
         * Keyed by the exact Uri a row was added under; each Uri keeps its rows in insertion
         * order.
         */
        val rows = HashMap<Uri, MutableList<Map<String, Any?>>>()

        fun install() {
            rows.clear()
            Robolectric.setupContentProvider(MediaRows::class.java, "media")
        }

        fun add(uri: Uri, row: Map<String, Any?>) = rows.getOrPut(uri) { ArrayList() }.add(row)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val list = rows[uri] ?: rows.entries.filter { uri.toString().startsWith(it.key.toString() + "/") }.flatMap { it.value }
        // Column names come from the first row, so later rows are read by its keys; with no rows
        // the cursor has a lone _id column.
        val columns = list.firstOrNull()?.keys?.toTypedArray() ?: arrayOf("_id")
        return MatrixCursor(columns).apply { list.forEach { row -> addRow(columns.map { row[it] }) } }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(query(uri, null, null, null, null).run { moveToFirst(); getString(getColumnIndex("_data")) }), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
