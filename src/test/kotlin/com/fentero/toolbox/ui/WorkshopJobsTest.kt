/*
 * Exercises the image workshop jobs through MainViewModel. These are inspecting and extracting
 * super images, packing a super image from the device profile, unpacking and repacking a boot
 * image, raw and sparse conversion, and extracting zip, tar.gz and tar.md5 archives. It also
 * covers building a flashable zip and running its update-binary. Inputs are written under filesDir
 * in a fresh folder per pick and handed over as file Uris; reference inputs are built by external
 * programs (python3 lpmake.py, mkbootimg, tar, gzip) through runProgram. Each test then waits on
 * the view model's busy flag or result fields and compares output bytes with input bytes.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import com.fentero.toolbox.await
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.RootShell
import com.fentero.toolbox.core.SuperImage
import com.fentero.toolbox.startedViewModel
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor

/** The image workshop's tools (jobs 21-26), through MainViewModel as WorkshopScreen calls them, with picked files as Uris. */
@RunWith(RobolectricTestRunner::class)
class WorkshopJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** A file the test "picks": written under filesDir, handed over as its file Uri. */
    private fun picked(name: String, bytes: ByteArray): File =
        File(app.filesDir, "picked/${System.nanoTime()}/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    private fun uri(f: File) = Uri.fromFile(f)

    /**
     * Merges stderr into stdout and reads it all before waitFor, so a full pipe cannot stall the
     * program; that output becomes the failure message if the exit code is not 0.
     */
    private fun runProgram(vararg cmd: String, dir: File? = null) {
        val p = ProcessBuilder(*cmd).directory(dir).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
    }

    @Test
    fun job21_superImageInspectedAndChosenPartitionsExtractedWithTheirBytes() {
        val vm = startedViewModel()
        val system = picked("system.img", Random(21).nextBytes(8192))
        val boot = picked("boot.img", Random(22).nextBytes(4096))
        val superImg = File(system.parentFile, "super.img")
        // Builds a sparse super image with two metadata slots, 65536 bytes of metadata, and one
        // group "main" holding system (8192 bytes) and boot (4096 bytes).
        runProgram("python3", "stubs/tools/lpmake.py", "--metadata-size", "65536", "--super-name", "super",
            "--metadata-slots", "2", "--device-size", "auto", "--group", "main:8388608",
            "--partition", "system:readonly:8192:main", "--image", "system=$system",
            "--partition", "boot:readonly:4096:main", "--image", "boot=$boot", "--sparse", "--output", "$superImg")

        vm.selectSuper(uri(superImg), "super.img")
        // Either field ends the wait, so a refused image fails at the next line instead of timing
        // out.
        await(what = "super inspected") { vm.superInfo != null || vm.superError != null }
        val info = vm.superInfo!!
        assertEquals(mapOf("system" to 8192L, "boot" to 4096L), info.parts.associate { it.name to it.size })
        assertEquals(listOf("default", "main"), info.groups)
        assertTrue(info.sparse)
        // After inspection only boot starts selected; selectAllSuperParts adds system before
        // extracting.
        assertEquals(setOf("boot"), vm.superSelected)

        vm.selectAllSuperParts()
        vm.extractSuper()
        await(what = "super extracted") { !vm.superBusy }
        assertNull(vm.superError)
        val out = File(vm.superOutput!!)
        assertArrayEquals(system.readBytes(), File(out, "system.img").readBytes())
        assertArrayEquals(boot.readBytes(), File(out, "boot.img").readBytes())
    }

    @Test
    fun job22_packedSuperReadsBackWithTheSamePartitionsUnderTheDeviceProfile() {
        val vm = startedViewModel()
        val system = picked("system.img", Random(1).nextBytes(8192))
        val vendor = picked("vendor.img", Random(2).nextBytes(12288))
        // Images and profile load separately; the wait needs both, plus no operation running.
        vm.addPackImages(listOf(uri(system), uri(vendor)))
        vm.loadProfile()
        await(what = "images and profile") { vm.packImages.size == 2 && vm.deviceProfile != null && vm.op == null }
        // The stand-in phone: Virtual A/B on a Qualcomm platform with a super partition.
        val profile = vm.deviceProfile!!
        assertTrue(profile.isVirtualAb && profile.isDynamic && profile.superSize > 0)
        // The group name and the A/B and Virtual A/B flags are filled from the profile, not set by
        // the test.
        assertEquals("qti_dynamic_partitions", vm.packGroup)
        assertTrue(vm.packAb && vm.packVab)

        vm.packSuper()
        await(what = "super packed") { !vm.packBusy }
        assertNull(vm.packError)
        val packed = File(vm.packOutput!!)
        val info = SuperImage.inspect(packed)
        // Under A/B each image goes to its _a partition with an empty _b beside it, and the group
        // appears with _a and _b suffixes.
        assertEquals(
            mapOf("system_a" to 8192L, "system_b" to 0L, "vendor_a" to 12288L, "vendor_b" to 0L),
            info.parts.associate { it.name to it.size },
        )
        assertEquals(listOf("default", "qti_dynamic_partitions_a", "qti_dynamic_partitions_b"), info.groups)
        val back = File(app.cacheDir, "readback")
        // Reads the packed image back through SuperImage directly rather than through the view
        // model.
        assertTrue(SuperImage.extract(packed, back, setOf("vendor_a")).ok)
        assertArrayEquals(vendor.readBytes(), File(back, "vendor_a.img").readBytes())
    }

    @Test
    fun job23_bootImageUnpackedEditedAndRepacked() {
        val vm = startedViewModel()
        val dir = picked("kernel", Random(23).nextBytes(3000)).parentFile!!
        // Runs mkbootimg inside the picked folder, with a space in the output name.
        runProgram("mkbootimg", "--kernel", "kernel", "--output", "my boot.img", dir = dir)

        vm.selectBoot(uri(File(dir, "my boot.img")), "my boot.img")
        await(what = "boot unpacked") { vm.bootWorkDir != null || vm.bootError != null }
        assertNull(vm.bootError)
        // The space in the picked name becomes an underscore.
        assertEquals("my_boot.img", vm.bootImageName)
        // bootFiles lists unpacked files as name-to-size pairs; the 3000-byte kernel must be among
        // them.
        assertTrue(vm.bootFiles.toString(), ("kernel" to 3000L) in vm.bootFiles)

        val kernel = Random(24).nextBytes(1000)
        // The repack must pick up edits made in the work folder.
        File(vm.bootWorkDir, "kernel").writeBytes(kernel)
        vm.repackBoot()
        await(what = "boot repacked") { !vm.bootBusy }
        assertNull(vm.bootError)
        val repacked = File(vm.bootOutput!!)
        // The output name is the working name with "new_" in front.
        assertEquals("new_my_boot.img", repacked.name)
        // Header version 0, page size 2048: the kernel follows the header page.
        assertArrayEquals(kernel, repacked.readBytes().copyOfRange(2048, 3048))
    }

    @Test
    fun job24_rawToSparseToRawGivesTheSameBytes() {
        val vm = startedViewModel()
        // 16 KiB random, 32 KiB of zeros, then 4 KiB random: 53248 bytes, with a zero run between
        // two data runs.
        val bytes = Random(24).nextBytes(16384) + ByteArray(32768) + Random(25).nextBytes(4096)
        // A Uri to a file that was never written, so reading it fails.
        vm.selectSparse(uri(File(app.filesDir, "missing.img")), "missing.img")
        await(what = "missing file refused") { vm.sparseError != null }
        assertEquals("读取镜像失败", vm.sparseError)
        // A pick has ended when its last step has cleared the error (then the output).
        vm.selectSparse(uri(picked("vendor24.img", bytes)), "vendor24.img")
        await(what = "raw picked") { vm.sparseFileName == "vendor24.img" && vm.sparseError == null }
        assertFalse(vm.sparseIsSparse)
        // false converts raw to sparse; the true call below converts sparse back to raw.
        vm.convertSparse(false)
        await(what = "to sparse") { !vm.sparseBusy }
        val sparse = File(vm.sparseOutput!!)
        // The sparse output name adds "_sparse" before the extension.
        assertEquals("vendor24_sparse.img", sparse.name)

        vm.selectSparse(uri(sparse), sparse.name)
        await(what = "sparse picked") { vm.sparseFileName == sparse.name && vm.sparseOutput == null }
        assertTrue(vm.sparseIsSparse)
        vm.convertSparse(true)
        await(what = "to raw") { !vm.sparseBusy }
        assertNull(vm.sparseError)
        assertArrayEquals(bytes, File(vm.sparseOutput!!).readBytes())

        // A sparse image cut short inside its last data chunk is refused, not written out short.
        RandomAccessFile(sparse, "rw").use { it.setLength(it.length() - 1000) }
        vm.selectSparse(uri(sparse), sparse.name)
        await(what = "cut sparse picked") { vm.sparseFileName == sparse.name && vm.sparseOutput == null }
        vm.convertSparse(true)
        await(what = "cut to raw") { !vm.sparseBusy }
        assertNull(vm.sparseOutput)
        assertNotNull(vm.sparseError)
    }

    @Test
    fun job25_flashableZipHoldsTheImagesAndItsUpdateBinary() {
        val vm = startedViewModel()
        val boot = picked("boot.img", Random(25).nextBytes(4096))
        val vbmeta = picked("vbmeta_a.img", Random(26).nextBytes(2048))
        vm.addFlashImages(listOf(uri(boot), uri(vbmeta)))
        // The list size alone is not enough; the wait also needs no operation running.
        await(what = "images added") { vm.flashImages.size == 2 && vm.op == null }
        vm.buildFlash()
        await(what = "zip built") { !vm.flashBusy }
        assertNull(vm.flashError)
        ZipFile(vm.flashOutput!!).use { zip ->
            fun entry(name: String) = zip.getInputStream(zip.getEntry(name)).readBytes()
            assertArrayEquals(boot.readBytes(), entry("images/boot.img"))
            assertArrayEquals(vbmeta.readBytes(), entry("images/vbmeta_a.img"))
            // One line per image, as file|partition|third field: boot.img gets "both", while
            // vbmeta_a.img, whose name already ends in a slot, gets "none".
            assertEquals("boot.img|boot|both\nvbmeta_a.img|vbmeta_a|none\n", String(entry("flash/flash.conf")))
            val script = String(entry("META-INF/com/google/android/update-binary"))
            assertTrue(script.startsWith("#!/sbin/sh") && "flash/flash.conf" in script)
            // Saved to a file so it can be run as a shell script after the zip is closed.
            File(app.cacheDir, "update-binary").writeText(script)
        }
        // Run as a recovery runs it (API version, OUTFD, zip): its messages reach the recovery's descriptor.
        val said = File(app.cacheDir, "outfd.txt")
        // Arguments are API version 3, output descriptor 3 and the zip path; 3> sends descriptor 3
        // to said so the ui_print lines can be checked.
        val run = RootShell.exec("sh ${app.cacheDir}/update-binary 3 3 ${vm.flashOutput} 3>${said.path}", 60_000)
        assertTrue(run.out, run.ok && "ui_print 全部完成，重启生效" in said.readText())
        // With both slots chosen, boot_b must hold the image as well.
        assertArrayEquals(boot.readBytes(), File("/dev/block/by-name/boot_b").inputStream().use { it.readNBytes(4096) })

        // With one slot chosen, a partition that has no slots (recovery) is written under its own name.
        vm.clearFlash(); vm.flashDoubleSlot = false
        val recovery = picked("recovery.img", Random(27).nextBytes(4096))
        vm.addFlashImages(listOf(uri(recovery)))
        await(what = "image added") { vm.flashImages.size == 1 && vm.op == null }
        vm.buildFlash()
        await(what = "zip built") { !vm.flashBusy && vm.flashOutput != null }
        // The update-binary saved from the first zip is reused with the new zip's path.
        assertTrue(RootShell.exec("sh ${app.cacheDir}/update-binary 3 3 ${vm.flashOutput} 3>/dev/null", 60_000).ok)
        assertArrayEquals(recovery.readBytes(), File("/dev/block/by-name/recovery").inputStream().use { it.readNBytes(4096) })
    }

    @Test
    fun job25_twoImagesForOnePartitionAreRefused() {
        val vm = startedViewModel()
        // Two files both named boot.img, kept apart by picked's separate folders.
        vm.addFlashImages(listOf(uri(picked("boot.img", ByteArray(512))), uri(picked("boot.img", ByteArray(512)))))
        await(what = "images added") { vm.flashImages.size == 2 && vm.op == null }
        vm.buildFlash()
        await(what = "build refused") { !vm.flashBusy }
        // The build is refused naming the duplicated partition, and no zip is produced.
        assertEquals("分区重复：boot", vm.flashError)
        assertNull(vm.flashOutput)
    }

    @Test
    fun job26_zipTarGzAndTarMd5Extracted() {
        val vm = startedViewModel()
        // The source folder holds a.txt ("hello") and d/b.bin (5000 random bytes), packed three
        // ways below.
        val src = picked("a.txt", "hello".toByteArray()).parentFile!!
        File(src, "d").mkdir(); File(src, "d/b.bin").writeBytes(Random(26).nextBytes(5000))
        // JobsInput.zip takes its entries as name-to-bytes pairs.
        JobsInput.zip(File(src, "z26.zip"), "a.txt" to "hello".toByteArray(), "d/b.bin" to File(src, "d/b.bin").readBytes())
        // The tar.gz is two gzip members (a.txt, then d/), as block-parallel gzip tools write it.
        runProgram("tar", "-cf", "t26.tar", "a.txt", "d", dir = src)
        // Splits the tar at 1024 bytes and gzips each piece on its own, appending the second gzip
        // member to the first.
        runProgram("sh", "-c", "head -c 1024 t26.tar | gzip > t26.tar.gz && tail -c +1025 t26.tar | gzip >> t26.tar.gz", dir = src)
        runProgram("tar", "-cf", "m26.tar.md5", "a.txt", "d", dir = src)
        // An md5sum-style line is appended after the tar data, as a tar.md5 carries it.
        File(src, "m26.tar.md5").appendText("0123456789abcdef0123456789abcdef  m26.tar\n")

        // Each archive must get the type shown and extract to the same two files; tar.md5 is typed
        // as plain tar.
        for ((name, type) in listOf("z26.zip" to "zip", "t26.tar.gz" to "tar.gz", "m26.tar.md5" to "tar")) {
            vm.selectArchive(uri(File(src, name)), name)
            // A finished pick has the new name, a non-empty type and no output left from the
            // previous extraction.
            await(what = "$name picked") { vm.archiveName == name && vm.archiveType != "" && vm.archiveOutput == null }
            assertEquals(type, vm.archiveType)
            vm.extractArchive()
            await(what = "$name extracted") { !vm.archiveBusy }
            assertNull(vm.archiveError)
            val out = File(vm.archiveOutput!!)
            assertEquals("hello", File(out, "a.txt").readText())
            assertArrayEquals(File(src, "d/b.bin").readBytes(), File(out, "d/b.bin").readBytes())
        }
    }

    @Test
    fun job21_job26_wrongFilesAreReported() {
        val vm = startedViewModel()
        // 16 KiB of zeros holds no super metadata, so the image is refused and superFile stays
        // null.
        vm.selectSuper(uri(picked("plain.img", ByteArray(16384))), "plain.img")
        await(what = "super refused") { vm.superError != null }
        assertTrue(vm.superError!!, vm.superError!!.startsWith("不是 super.img"))
        assertNull(vm.superFile)

        // Picking a RAR file succeeds with the type "不支持", but extracting it is refused.
        vm.selectArchive(uri(picked("notes.rar", "Rar!".toByteArray())), "notes.rar")
        await(what = "archive picked") { vm.archiveType != "" }
        assertEquals("不支持", vm.archiveType)
        vm.extractArchive()
        await(what = "extract refused") { !vm.archiveBusy }
        assertTrue(vm.archiveError!!, vm.archiveError!!.startsWith("不支持的压缩包格式"))
        assertNull(vm.archiveOutput)
    }

    /** Issue 14: a picked file's copy shows its fraction as the progress and "copied / total" as the detail. */
    @Test
    fun issue14_copiesShowTheFractionAsProgress() {
        val vm = MainViewModel(app)
        val f = picked("copy.img", ByteArray(4096))
        // The cursor reports SIZE as 4096 for this Uri so the copies know the total; every other
        // column name gets -1.
        shadowOf(app.contentResolver).setCursor(uri(f), object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getColumnIndex(name: String) = if (name == OpenableColumns.SIZE) 0 else -1
            override fun isNull(column: Int) = false
            override fun getLong(column: Int) = 4096L
            override fun close() {}
        })
        // The three Uri copy helpers, each called directly inside runBlocking.
        val copies = listOf<suspend (File) -> Boolean>(
            { vm.copyOtaUri(uri(f), it) }, { vm.copySparseUri(uri(f), it) }, { vm.copySuperUri(uri(f), it) },
        )
        for (copy in copies) {
            // Each copy must update this operation; progress starts at 0.
            vm.op = Operation("copy", progress = 0f)
            assertTrue(runBlocking { copy(File(app.cacheDir, "copy.out")) })
            // Idles the main looper so any work queued on the main thread has run before op is
            // read.
            shadowOf(Looper.getMainLooper()).idle()
            // After 4096 of 4096 bytes, progress is 1 and the detail reads "copied / total" in
            // Fmt.bytes form.
            assertEquals(Operation("copy", "${Fmt.bytes(4096)} / ${Fmt.bytes(4096)}", 1f), vm.op)
        }
    }
}
