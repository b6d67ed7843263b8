package at.minodor.castlauncher

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The README's start command (not a test): starts the stub server with its demo data, points the
 * settings at it, launches -Dstart.component (default MainActivity) in Robolectric, runs the main
 * looper a few seconds, then prints what the screen shows and writes target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AppStart : StubServerTest() {

    @Test
    fun start() {
        val component = System.getProperty("start.component") ?: "MainActivity"
        val controller = Robolectric.buildActivity(Class.forName("at.minodor.castlauncher.$component") as Class<out Activity>).setup()
        val end = System.currentTimeMillis() + 4000
        waitFor("the start", 6000) { System.currentTimeMillis() > end }
        val activity = controller.get()

        println("=== $component (${if (activity.isFinishing) "finishing" else "showing"}) ===")
        val root = activity.window.decorView
        visit(root) { view ->
            if (view is TextView && view.isShown && view.text.isNotEmpty()) println("text: ${view.text}")
            if (view is WebView) println("web view: ${shadowOf(view).lastLoadedUrl}")
        }
        if (ShadowToast.shownToastCount() > 0) println("toasts: ${ShadowToast.shownToastCount()}, latest: ${ShadowToast.getTextOfLatestToast()}")
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("started: ${it.component?.className ?: it.action} ${it.dataString ?: ""}") }
        println("requests to the stub: ${stub.requests.map { it.path }.distinct()}")

        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png (${bitmap.width}x${bitmap.height})")
    }

    private fun visit(view: View, action: (View) -> Unit) {
        action(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i), action)
    }
}
