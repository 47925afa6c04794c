/*
 * Stand-in for the phone's launcher: starts MainActivity under Robolectric, the app's host on this
 * machine. It points the module store at the stand-in server (stubs/modulestore), attaches the
 * stand-in fastboot device (stubs/usb), lets the app settle, saves a screenshot to
 * target/start-screen.png and prints the texts the screen shows. Run by `mvn -Pstart test`
 * (README); the plain test run leaves it out.
 */
package com.fentero.toolbox

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.fentero.toolbox.core.RootShell
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [FastbootConnectionShadow::class, FastbootUsbManagerShadow::class])
class StartApp {
    init {
        DeviceStandIn.setUp()
        System.setProperty("fentero.store.api", "http://127.0.0.1:${ModuleStoreStandIn.port}")
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        FastbootStandIn.attach(compose.activity)
        compose.waitUntil(30_000) { RootShell.granted }
        compose.waitForIdle()
        Thread.sleep(3_000)
        compose.waitForIdle()
        val png = File("target/start-screen.png")
        png.parentFile.mkdirs()
        png.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("screenshot: ${png.absolutePath}")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap(::texts)
}
