/*
 * Stand-in for the phone's launcher: starts MainActivity under Robolectric, the app's host on this
 * machine. It points the module store at the stand-in server (stubs/modulestore), attaches the
 * stand-in fastboot device (stubs/usb), reports this machine's storage and memory and the phone's
 * packages as the host would, lets the app settle, saves a screenshot to
 * target/start-screen.png and prints the texts the screen shows. Run by `mvn -Pstart test`
 * (README); the plain test run leaves it out.
 */
package com.fentero.toolbox

import android.app.ActivityManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Environment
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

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

    /** The host's part: report this machine's /data and memory as the device's storage and RAM. */
    private fun hostFigures() {
        val data = File("/data")
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (data.totalSpace / 4096).toInt(),
            (data.freeSpace / 4096).toInt(), (data.usableSpace / 4096).toInt())
        val kb = File("/proc/meminfo").readLines().associate { l -> l.substringBefore(':') to
            (l.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: 0L) * 1024 }
        val am = compose.activity.getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = kb["MemTotal"] ?: 0L
            availMem = kb["MemAvailable"] ?: 0L
        })
    }

    /** The host's part: the phone's packages (stubs/device/run/packages) in its package manager. */
    private fun phonePackages() = File("stubs/device/run/packages").readLines().map { it.split(' ') }
        .filter { it[0] != compose.activity.packageName }.forEach { (pkg, system, state, _, apk) ->
            shadowOf(compose.activity.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply {
                    packageName = pkg; sourceDir = apk; enabled = state == "enabled"
                    nonLocalizedLabel = pkg.substringAfterLast('.')
                    if (system == "1") flags = ApplicationInfo.FLAG_SYSTEM
                }
            })
        }

    @Test
    fun start() {
        hostFigures()
        phonePackages()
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
