/*
 * Covers applying an OTA package through the update engine and extracting partitions from
 * payload.bin. Every test starts from one seeded 4 KiB boot image, which JobsInput.payload wraps
 * into a full payload. The OTA tests zip that payload with payload_properties.txt and pass it
 * through selected, which loads the status, resets the engine and stages the package; results are
 * checked on view model fields and on update_engine.log and update_engine.status under
 * stubs/device/run. The unpack tests write the bare payload and go through selectUnpack, then
 * extract, cancel or call UnpackRepo directly.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.fentero.toolbox.await
import com.fentero.toolbox.core.UnpackRepo
import com.fentero.toolbox.startedViewModel
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** OTA apply and payload unpacking (jobs 19-20), through MainViewModel as OtaScreen and UnpackScreen call it. */
@RunWith(RobolectricTestRunner::class)
class OtaUnpackJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Seed 19 and 4096 bytes, one block of the payload's 4096-byte block size.
     */
    private val boot = Random(19).nextBytes(4096)
    private val payload = JobsInput.payload(boot)
    private val engineLog = File("stubs/device/run/update_engine.log")

    private fun picked(name: String, vararg entries: Pair<String, ByteArray>): Uri =
        Uri.fromFile(JobsInput.zip(File(app.filesDir, "picked/${System.nanoTime()}/$name"), *entries))

    /**
     * The FILE_SIZE header equals the payload's size, which the staged package must report back as
     * its header line and payloadSize.
     */
    private fun otaZip() = picked("ota.zip", "payload.bin" to payload, "payload_properties.txt" to "FILE_SIZE=${payload.size}\n".toByteArray())

    private fun MainViewModel.resetEngine() {
        // The snack is cleared first so the wait is met by the reset's own message.
        consumeSnack(); resetOtaStatus()
        await(what = "the reset") { snack != null }
    }

    /** Status loaded, the update engine idle whatever an earlier test left, and [uri] selected as the OTA package. */
    private fun MainViewModel.selected(uri: Uri = otaZip()): MainViewModel {
        loadOtaStatus()
        await(what = "the OTA status") { otaStatus != null }
        resetEngine()
        selectOta(uri, "ota.zip")
        // Returns on either a package or an error, so the refused-zip test gets back too.
        await(what = "the OTA package") { op == null && (otaPackage != null || otaError != null) }
        return this
    }

    @Test
    fun job19_statusReadAndSelectedPackageAppliedWithPayloadOffsetAndSize() {
        val vm = startedViewModel().selected()
        val st = vm.otaStatus!!
        assertEquals("_a", st.slot)
        assertEquals("AP4A.250105.002", st.buildId)
        assertEquals("update_engine_client", st.updaterName)
        val pkg = vm.otaPackage!!
        assertEquals(listOf("FILE_SIZE=${payload.size}"), pkg.headers)
        assertEquals(payload.size.toLong(), pkg.payloadSize)
        // The picked file is staged as a copy under /data/ota_package/.
        assertTrue(pkg.path.startsWith("/data/ota_package/"))
        vm.startOta()
        await(what = "the update") { !vm.otaRunning }
        assertNull(vm.otaError)
        assertTrue(vm.otaDone)
        val line = engineLog.readLines().last()
        // The last log line must carry the staged file's URL with the offset and size the package
        // reported, ending in kSuccess.
        assertTrue(line, line.endsWith("payload=file://${pkg.path} offset=${pkg.payloadOffset} size=${pkg.payloadSize} result=kSuccess"))
        // The first word of the status file holds the engine's state.
        assertEquals("UPDATED_NEED_REBOOT", File("stubs/device/run/update_engine.status").readText().substringBefore(' '))
        vm.resetEngine()
        assertTrue(File("stubs/device/run/update_engine.status").readText().startsWith("IDLE"))
    }

    @Test
    fun job19_cancelStopsRunningUpdate() {
        val vm = startedViewModel().selected()
        vm.startOta()
        // Cancel only once DOWNLOADING appears in the log, so that the update is under way.
        await(what = "the download") { vm.otaLog.any { "DOWNLOADING" in it } }
        vm.cancelOta()
        await(what = "the update to stop") { !vm.otaRunning }
        assertFalse(vm.otaDone)
        assertTrue(vm.otaError, vm.otaError!!.contains("kUserCanceled"))
        assertTrue(engineLog.readLines().last().endsWith("result=kUserCanceled"))
    }

    @Test
    fun job19_newPackageReplacesOldStagedOneAndClearRemovesIt() {
        val vm = startedViewModel().selected()
        val first = File(vm.otaPackage!!.path)
        assertTrue(first.exists())
        // Staging a second package must delete the first staged copy.
        vm.selected()
        val second = File(vm.otaPackage!!.path)
        assertNotEquals(first, second)
        assertFalse(first.exists())
        vm.clearOtaPackage()
        // The staged file is removed in the background, hence the wait.
        await(what = "the staged package to go") { !second.exists() }
        assertNull(vm.otaPackage)
    }

    @Test
    fun job19_zipWithoutPayloadIsRefused() {
        // A zip with properties but no payload.bin.
        val vm = startedViewModel().selected(picked("ota.zip", "payload_properties.txt" to "FILE_SIZE=1\n".toByteArray()))
        assertNull(vm.otaPackage)
        assertEquals("压缩包内没有 payload.bin，可能不是完整 OTA 包", vm.otaError)
    }

    private fun MainViewModel.unpackSelected(): MainViewModel {
        // A fresh picked/<nanoTime> folder per call, holding the bare payload.
        val f = File(app.filesDir, "picked/${System.nanoTime()}/payload.bin").apply { parentFile!!.mkdirs(); writeBytes(payload) }
        selectUnpack(Uri.fromFile(f), "payload.bin")
        await(what = "the partition list") { op == null && (unpackParts.isNotEmpty() || unpackError != null) }
        assertNull(unpackError)
        return this
    }

    @Test
    fun job20_payloadPartitionsListedAndChosenOnesExtracted() {
        val vm = startedViewModel().unpackSelected()
        // Both partitions are 4 KiB, one 4096-byte block each; system is listed although it has no
        // operations.
        assertEquals(listOf("boot" to 4L, "system" to 4L), vm.unpackParts.map { it.name to it.sizeKb })
        // boot starts selected; toggling system twice returns the selection to boot alone.
        assertEquals(setOf("boot"), vm.unpackSelected)
        vm.toggleUnpackPart("system")
        assertEquals(setOf("boot", "system"), vm.unpackSelected)
        vm.toggleUnpackPart("system")
        vm.startUnpack()
        await(what = "the extraction") { vm.unpackOutput != null || vm.unpackError != null }
        assertNull(vm.unpackError)
        val out = File(vm.unpackOutput!!)
        // boot.img must equal the seeded input; system.img is absent because it was not chosen.
        assertArrayEquals(boot, File(out, "boot.img").readBytes())
        assertFalse(File(out, "system.img").exists())
        vm.clearUnpack()
        assertTrue(vm.unpackParts.isEmpty())
    }

    @Test
    fun job20_progressReachesTheEndWhenOnlySomePartitionsAreChosen() = runBlocking {
        val vm = startedViewModel().unpackSelected()
        var last = 0f
        val out = File(app.filesDir, "unpacked/${System.nanoTime()}").path
        // The progress callback records each value; with one of two partitions chosen it must
        // still end at exactly 1f.
        val outcome = UnpackRepo.extract(vm.unpackFile!!, vm.unpackParts, listOf("boot"), out, { p, _ -> last = p }, {})
        assertTrue(outcome.message, outcome.ok)
        assertEquals(1f, last)
        vm.clearUnpack()
    }

    @Test
    fun job20_cancelStopsRunningExtraction() {
        val vm = startedViewModel().unpackSelected()
        // The copied payload becomes a pipe that nothing writes to, so the extraction waits until cancelled.
        val copy = vm.unpackFile!!
        // The copy is replaced by a FIFO of the same name.
        copy.delete()
        assertEquals(0, ProcessBuilder("mkfifo", copy.path).start().waitFor())
        vm.startUnpack()
        await(what = "the dumper to start") {
            // Waits until some process's command line names the copy, i.e. the extraction has
            // opened it.
            File("/proc").listFiles()!!.any { runCatching { copy.path in File(it, "cmdline").readText() }.getOrDefault(false) }
        }
        vm.cancelUnpack()
        await(what = "the extraction to stop") { !vm.unpackRunning }
        // A cancelled extraction leaves an error and no output folder.
        assertNotNull(vm.unpackError)
        assertNull(vm.unpackOutput)
        vm.clearUnpack()
    }
}
