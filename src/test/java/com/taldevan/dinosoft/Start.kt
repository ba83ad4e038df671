package com.taldevan.dinosoft

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of the start command (README): starts the catalog server's stand-in and points
 * the app at it, does what Android does at launch, prints the texts on screen and writes
 * target/screen.png. Run with `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = CatalogServer().useAsCatalog()
        // Runs the androidx startup initializers, as the provider does at a real launch.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val store = ViewModelProvider(activity)[StoreViewModel::class.java]
        // The first refresh and the icons load on background threads; the main looper runs
        // until the refresh is done and a little longer.
        var settled = 0
        // Counts passes in which checking is false, not runs of them in a row. The loop never ends
        // if checking stays true.
        while (settled < 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // A real sleep gives the background threads time to run. idleFor only advances the
            // main looper.
            Thread.sleep(100)
            if (!store.ui.value.checking) settled++
        }
        val root = activity.window.decorView
        println("--- on screen ---")
        composeRoot(root)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::printTexts)
        // Uses the decor view's size after setup laid it out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- screenshot: target/screen.png ---")
        server.close()
    }

    /**
     * Depth-first search that returns the first Compose view found under view.
     */
    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun printTexts(node: SemanticsNode) {
        // The unmerged tree keeps each Text separate, so each one prints on its own line.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("[image: $it]") }
        node.children.forEach(::printTexts)
    }
}
