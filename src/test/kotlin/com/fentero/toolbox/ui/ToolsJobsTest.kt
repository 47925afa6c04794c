/*
 * Drives the tool and property jobs of MainViewModel and checks their effects in the files under
 * stubs/device/run. Some of these files log actions (reboot.log, init.log) and others keep state
 * (props, selinux, display overrides). resultOf clears the previous snack and result dialog, runs
 * the job, and waits until no operation is active and one of them has appeared. It returns the
 * dialog text if there is one, otherwise the snack. Tests compare that text, and the matching
 * record file, with what the job should have done.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.fentero.toolbox.await
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.startedViewModel
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 10–17 (Tools, Properties) through MainViewModel; the device stand-in records what they did in its run/ folder. */
@RunWith(RobolectricTestRunner::class)
class ToolsJobsTest {
    private val vm = startedViewModel()
    /**
     * A relative path, resolved against the test process's working directory.
     */
    private val run = File("stubs/device/run")

    /**
     * Returns the text after the first space of the file's last line, e.g. "x recovery" gives
     * "recovery".
     */
    private fun last(record: String) = File(run, record).readLines().last().substringAfter(' ')
    private fun props() = File(run, "props").readLines()

    /** Runs one tool job and gives back what it shows: the result dialog's text or the snack. */
    private fun resultOf(job: () -> Unit): String {
        // Both are cleared, or a leftover from an earlier job would end the wait at once.
        vm.consumeSnack(); vm.dismissToolResult()
        job()
        await(what = "the job's result") { vm.op == null && (vm.snack != null || vm.toolResult != null) }
        // When a job produced both, the dialog text is returned.
        return vm.toolResult?.content ?: vm.snack!!
    }

    private fun script(text: String) =
        Uri.fromFile(File.createTempFile("script", ".sh").apply { deleteOnExit(); writeText(text) })

    @Test
    fun job10_rebootTargetsRecordedByStandIn() {
        // After each job, its target must be the latest line in reboot.log.
        for (target in listOf("system", "recovery", "bootloader", "fastboot", "edl", "poweroff")) {
            resultOf { vm.reboot(target) }
            assertEquals(target, last("reboot.log"))
        }
    }

    @Test
    fun job11_restartSystemUiAndSoftReboot() {
        // A link named com.android.systemui that points at /bin/sleep gives a process carrying
        // that name in its command; it must end within 10 s of restartSystemUi, long before its 60
        // s sleep runs out.
        val dir = Files.createTempDirectory("ui").toFile().apply { deleteOnExit() }
        val link = File(dir, "com.android.systemui").apply { deleteOnExit() }
        Files.createSymbolicLink(link.toPath(), File("/bin/sleep").toPath())
        val systemUi = ProcessBuilder("su", "-c", "exec ${link.path} 60").start()
        // Waits up to 10 s until the process's command resolves to sleep, meaning su has exec'd
        // it.
        await(10_000, "SystemUI's start") { systemUi.info().command().orElse("").endsWith("sleep") }
        resultOf { vm.restartSystemUi() }
        // sleep 60 would outlive this 10 s wait, so the process ending shows it was signalled.
        assertTrue("SystemUI was not signalled", systemUi.waitFor(10, TimeUnit.SECONDS))

        resultOf { vm.restartZygote() }
        assertEquals("restart zygote", last("init.log"))
    }

    @Test
    fun job11_selinuxFstrimDalvikAndDropCaches() {
        // true sets Permissive and false sets Enforcing; the selinux file holds the state last
        // written.
        assertEquals("当前 SELinux：Permissive", resultOf { vm.setSelinux(true) })
        assertEquals("Permissive", File(run, "selinux").readText().trim())
        assertEquals("当前 SELinux：Enforcing", resultOf { vm.setSelinux(false) })

        val trim = resultOf { vm.fstrim() }
        assertTrue(trim, trim.contains("== /data ==") && trim.contains("trimmed"))

        assertEquals("已清理，重启后重新生成", resultOf { vm.clearDalvik() })
        // The dalvik-cache folder must still exist and be empty; if it were missing, list() would
        // return null and the !! would throw.
        assertEquals(0, File("/data/dalvik-cache").list()!!.size)
        // Emptied first so that a "3" read afterwards can only come from dropCaches.
        File(run, "drop_caches").writeText("")
        assertEquals("已释放系统缓存", resultOf { vm.dropCaches() })
        assertEquals("3", File(run, "drop_caches").readText().trim())
    }

    @Test
    fun job12_wirelessAdbOnAndOff() {
        assertEquals("无线 ADB 已开启：192.168.1.23:5555", resultOf { vm.toggleAdbWifi(true) })
        // Enabling sets the TCP port property to 5555 and starts adbd; disabling sets it to -1.
        assertTrue(props().contains("service.adb.tcp.port=5555"))
        assertEquals("start adbd", last("init.log"))
        assertEquals("无线 ADB 已关闭", resultOf { vm.toggleAdbWifi(false) })
        assertTrue(props().contains("service.adb.tcp.port=-1"))
    }

    @Test
    fun job13_displaySizeDensityAndReset() {
        resultOf { vm.setDisplay(1000, 2000) }
        assertEquals("1000x2000", File(run, "wm.size.override").readText().trim())
        resultOf { vm.setDensity(400) }
        assertEquals("400", File(run, "wm.density.override").readText().trim())
        resultOf { vm.resetDisplay() }
        // Reset must remove both override files.
        assertFalse(File(run, "wm.size.override").exists() || File(run, "wm.density.override").exists())
    }

    @Test
    fun job14_logcatAndDmesgLoadedAndShared() {
        val marker = "marker-${System.nanoTime()}"
        // A unique marker appended to the log proves the text shown was read fresh.
        File(run, "logcat").appendText("01-01 00:00:00.000     1     1 I Test: $marker\n")
        assertTrue(resultOf { vm.loadLog("logcat") }.contains(marker))
        assertEquals("Logcat", vm.toolResult!!.title)
        assertTrue(resultOf { vm.loadLog("dmesg") }.isNotBlank())
        assertEquals("dmesg", vm.toolResult!!.title)

        val res = vm.toolResult!!
        vm.share(res.title, res.content)
        val app = ApplicationProvider.getApplicationContext<Application>()
        // share must start a chooser whose wrapped intent carries the content as EXTRA_TEXT.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated from API 33 on; the warning is suppressed.
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(res.content, sent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun job15_deviceReportExportedToFile() {
        // The report must list partitions ("boot_a" followed by a tab), so they must have loaded
        // before the export.
        await(what = "partitions") { vm.partitions.isNotEmpty() }
        val path = resultOf { vm.exportDeviceInfo() }.substringAfter("已导出：")
        assertTrue(path, path.startsWith(Paths.LOG_DIR + "/device_info_"))
        val report = File(path).readText()
        assertTrue(report, report.contains("安全补丁: 2025-01-05") && report.contains("boot_a\t"))
    }

    @Test
    fun job16_shellScriptFileRunAndItsOutputShown() {
        // $(id -u) expands inside the script to 0, so the script runs as root and its output
        // becomes the dialog text.
        assertEquals("hello from 0", resultOf { vm.runScript(script("echo hello from $(id -u)\n")) })
        assertEquals("脚本输出", vm.toolResult!!.title)
    }

    @Test
    fun job16_failingOrMissingScriptIsReported() {
        // Output printed before the failing command is kept, followed by the error text.
        val out = resultOf { vm.runScript(script("echo before\nls /nonexistent-dir\n")) }
        assertTrue(out, out.startsWith("before") && out.contains("No such file"))
        // A script that exits non-zero with no output is reported by its exit code.
        assertEquals("脚本执行失败（退出码 3）", resultOf { vm.runScript(script("exit 3\n")) })
        assertEquals("无法读取脚本", resultOf { vm.runScript(Uri.fromFile(File("/nonexistent/run.sh"))) })
    }

    @Test
    fun job17_propertiesListedAndOneSet() {
        vm.loadProperties()
        await(what = "properties") { vm.properties.isNotEmpty() }
        assertTrue(vm.properties.contains("ro.product.model" to "AP-2501"))

        // A fresh value on each run, so finding it in props cannot come from an earlier run.
        val value = "v${System.nanoTime()}"
        assertEquals("当前值：$value", resultOf { vm.setProperty("persist.fentero.test", value) })
        assertTrue(props().contains("persist.fentero.test=$value"))
        vm.loadProperties()
        await(what = "reloaded properties") { vm.properties.contains("persist.fentero.test" to value) }
    }

    @Test
    fun job17_invalidPropertyNameIsRefused() {
        val before = props()
        // A name with a space and a semicolon is refused before anything is set, so props must be
        // unchanged.
        assertEquals("属性名不合法", resultOf { vm.setProperty("bad key; reboot", "1") })
        assertEquals(before, props())
    }
}
