/*
 * Checks that the extension comes from the last dot of the file name only, so the dotted parent
 * folder x.y never counts and README yields an empty string.
 */
package app.files

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesKtTest {
    @Test
    fun namePartAtLastDot() {
        assertEquals("gz", FilesKt.namePartAtLastDot(File("/tmp/x.y/a.tar.gz")))
        assertEquals("", FilesKt.namePartAtLastDot(File("/tmp/x.y/README")))
    }
}
