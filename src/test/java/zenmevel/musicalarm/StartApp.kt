/*
 * Launches the main screen at a fixed 360 by 640 dp extra-high-density size with native graphics,
 * so drawing produces real pixels. It walks the view tree for visible texts, prints them, then
 * draws the decor view into a bitmap written to target/screen.png. The only assertion is that the
 * empty-list message is among the texts.
 */
package zenmevel.musicalarm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import zenmevel.musicalarm.layout.MainActivity
import java.io.File

/** The README's start command: launches the app, prints what its screen shows and saves a picture. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private fun texts(view: View, out: MutableList<String>) {
        // A hidden view hides its whole subtree, so the walk stops there; empty texts are skipped.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
    }

    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val shown = ArrayList<String>()
        texts(root, shown)
        println("Screen of ${activity.javaClass.simpleName}:")
        shown.forEach { println("  $it") }
        // ARGB_8888 keeps full color and alpha at the decor view's own size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so quality 100 has no effect; the target folder must already exist for
        // the stream to open.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
        assertTrue(shown.contains(activity.getString(R.string.no_alarms_yet)))
    }
}
