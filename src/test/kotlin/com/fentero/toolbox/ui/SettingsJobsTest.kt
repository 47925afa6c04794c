/*
 * Checks the settings jobs. Theme mode and appearance are saved to shared preferences and read
 * back. The output folder decides where exported reports go and is restored from storage on start.
 * Folders outside storage or unwritable are refused. Clearing the cache is refused while an
 * operation is set. Tests that change process-wide state (ThemeController, Paths.base) reset it in
 * finally, so later tests start from the defaults.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentero.toolbox.await
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.OutputStore
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.startedViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Settings (About) screen's job 32, as AboutScreen calls it (sharing goes through vm.share, as job 14's test checks). */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun job32_colourModeAndAppearanceArePersisted() {
        try {
            ThemeController.setMode(app, UiMode.MONET)
            ThemeController.setAppearance(app, Appearance.NIGHT)
            // Reloading before the asserts makes them check the values load reads back.
            ThemeController.load(app)
            assertEquals(UiMode.MONET, ThemeController.mode)
            assertEquals(Appearance.NIGHT, ThemeController.appearance)
            // The stored values must include both enum names as strings.
            val saved = app.getSharedPreferences("fentero_ui", Context.MODE_PRIVATE).all.values
            assertTrue(saved.toString(), "MONET" in saved && "NIGHT" in saved)
        } finally {
            // Restores the defaults whatever the outcome, since ThemeController's state outlives
            // the test.
            ThemeController.setMode(app, UiMode.GLASS)
            ThemeController.setAppearance(app, Appearance.DAY)
        }
    }

    @Test
    fun job32_outputFolderTakesTheOutputsIsRestoredOnStartAndResets() {
        val vm = startedViewModel()
        // The timestamp keeps each run from reusing a folder left by an earlier run.
        val dir = "/sdcard/Download/Out32_${System.currentTimeMillis()}"
        try {
            vm.updateOutputPath(dir)
            await(what = "new output folder") { vm.outputBase == dir }
            vm.exportDeviceInfo()
            await(what = "report exported") { vm.snack?.startsWith("已导出：") == true }
            // The snack carries the exported report's path after its prefix.
            val report = File(vm.snack!!.removePrefix("已导出："))
            assertTrue(report.path, report.path.startsWith("$dir/logs/") && report.readText().isNotBlank())

            // Setting Paths.base back to the default and calling init acts as a fresh start; the
            // stored folder must come back.
            Paths.base = OutputStore.DEFAULT
            OutputStore.init(app)
            assertEquals(dir, Paths.BASE)

            // Choosing this folder must put outputBase back at OutputStore.DEFAULT, as the next
            // wait checks.
            vm.updateOutputPath("/sdcard/Download/FenteRo")
            await(what = "reset") { vm.outputBase == OutputStore.DEFAULT }
            OutputStore.init(app)
            assertEquals(OutputStore.DEFAULT, Paths.BASE)
        } finally {
            Paths.base = OutputStore.DEFAULT
        }
    }

    @Test
    fun job32_outputFolderOutsideStorageOrUnwritableIsRefused() {
        val vm = startedViewModel()
        // The app's cache directory is outside internal storage and SD card folders, so it is
        // refused.
        vm.updateOutputPath(File(app.cacheDir, "out").path)
        await(what = "refused outside storage") { vm.snack == "路径无效，请选择内部存储或 SD 卡目录" }
        // A plain file at this path blocks creating a folder beneath it, so the chosen path is
        // unwritable.
        File("/sdcard/Download/plain32").writeText("a file, not a folder")
        vm.updateOutputPath("/sdcard/Download/plain32/out")
        await(what = "refused unwritable") { vm.snack?.startsWith("无法写入该目录") == true }
        // Both refusals must leave the output folder at its default in the view model and in
        // Paths.
        assertEquals(OutputStore.DEFAULT, vm.outputBase)
        assertEquals(OutputStore.DEFAULT, Paths.BASE)
    }

    @Test
    fun job32_clearCacheEmptiesTheCacheUnlessAJobRuns() {
        // Built directly with MainViewModel; the test sets op by hand to act as a running job.
        val vm = MainViewModel(app)
        val junk = File(app.cacheDir, "junk/part.img").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        // Any non-null op makes clearCache refuse and keep the file.
        vm.op = Operation("busy")
        vm.clearCache()
        assertEquals("有任务正在运行，完成后再清理", vm.snack)
        assertTrue(junk.exists())

        vm.op = null
        vm.clearCache()
        await(what = "cache cleared") { vm.snack?.startsWith("已清理") == true }
        // The reported amount is the 2048 bytes written, formatted by Fmt.bytes, and cacheSize
        // drops to 0.
        assertEquals("已清理 ${Fmt.bytes(2048)} 缓存", vm.snack)
        assertFalse(junk.exists())
        assertEquals(0L, vm.cacheSize)
    }
}
