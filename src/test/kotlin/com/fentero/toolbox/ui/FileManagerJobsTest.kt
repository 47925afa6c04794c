/*
 * Drives the root file manager, its text editor, APK inspector and archive extraction through
 * MainViewModel, each test working in a fresh folder under /sdcard/Download. The helpers pair each
 * call with a wait: load waits for the listing, and act clears the snack, runs the action and
 * waits until a new message shows, the listing has reloaded and no operation is running, then
 * returns that message. Selection goes by a full path built from fmPath, so names are selected
 * relative to the folder currently loaded. Copy and cut put the selection on a clipboard, and
 * fmPaste drops it into whichever folder is loaded at paste time.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.await
import com.fentero.toolbox.startedViewModel
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The root file manager, its editor and APK inspector (jobs 27-30), through MainViewModel as their screens call it. */
@RunWith(RobolectricTestRunner::class)
class FileManagerJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own view model and its own
     * nanoTime-named folder.
     */
    private val vm = startedViewModel()
    private val dir = File("/sdcard/Download/fmjobs_${System.nanoTime()}").apply { mkdirs() }

    private fun load(path: String = dir.path) { vm.fmLoad(path); await(what = "the listing") { !vm.fmLoading } }

    /** Runs a file manager action and waits for its message and the listing that follows it. */
    private fun act(action: MainViewModel.() -> Unit): String? {
        // The snack is cleared first so that the wait below cannot be met by a message left from
        // an earlier action.
        vm.consumeSnack(); vm.action()
        await(what = "the action") { vm.snack != null && !vm.fmLoading && vm.op == null }
        return vm.snack
    }

    private fun item(name: String) = vm.fmItems.single { it.name == name }
    /**
     * Toggles, so selecting the same name twice deselects it.
     */
    private fun select(name: String) = vm.fmToggleSelect("${vm.fmPath}/$name")

    @Test
    fun job27_browseSelectCopyCutPasteDeleteCreateRenameChmodProperties() {
        File(dir, "a.txt").writeText("A"); File(dir, ".hidden").writeText("h")
        load()
        // The hidden file stays out of the listing until fmToggleHidden.
        assertEquals(listOf("a.txt"), vm.fmItems.map { it.name })
        vm.fmToggleHidden(); await(what = "the listing") { !vm.fmLoading }
        assertEquals(setOf("a.txt", ".hidden"), vm.fmItems.map { it.name }.toSet())
        act { fmNewFolder("dest") }; act { fmNewFile("b.txt") }
        assertTrue(File(dir, "dest").isDirectory && File(dir, "b.txt").isFile)
        // Copy in the top folder, then move into dest and paste there.
        select("a.txt"); vm.fmCopySelected()
        load("$dir/dest")
        assertTrue(act { fmPaste() }!!.startsWith("已复制"))
        assertEquals("A", File(dir, "dest/a.txt").readText())
        // A second paste onto the same name is skipped and leaves the target as it was.
        File(dir, "dest/a.txt").writeText("kept")
        // fmUp must load the parent folder, dir itself.
        vm.fmUp(); await(what = "the listing") { !vm.fmLoading }
        assertEquals(dir.path, vm.fmPath)
        select("a.txt"); vm.fmCopySelected(); load("$dir/dest")
        assertTrue(act { fmPaste() }!!.contains("已跳过"))
        assertEquals("kept", File(dir, "dest/a.txt").readText())
        // Clears the copied a.txt so that the following cut is the only item on the clipboard.
        vm.fmCancelClipboard(); load()
        select("b.txt"); vm.fmCutSelected(); load("$dir/dest")
        act { fmPaste() }
        assertTrue(File(dir, "dest/b.txt").exists() && !File(dir, "b.txt").exists())
        // The rename and chmod act in dest, the folder the paste left loaded.
        select("b.txt"); act { fmRenameSelected("c.txt") }
        select("c.txt"); act { fmChmodSelected("600") }
        // Mode "600" gives owner read and write only, shown as rw-------.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(File(dir, "dest/c.txt").toPath())))
        vm.fmShowProperties(item("c.txt"))
        assertTrue(vm.toolResult!!.content.contains("路径: $dir/dest/c.txt"))
        // Both remaining files are selected and deleted, leaving dest empty.
        select("c.txt"); select("a.txt"); act { fmDeleteSelected() }
        assertEquals(emptyList<String>(), vm.fmItems.map { it.name })
    }

    @Test
    fun job27_badChmodModeAndMissingFolderAreReported() {
        File(dir, "f").writeText("x")
        load(); select("f")
        // "9x" is refused with the format message, which names 755 and 0644 as examples.
        assertEquals("权限格式应为 755 或 0644", act { fmChmodSelected("9x") })
        // A step that the shell refuses is reported with its error, not as done.
        val failed = mutableListOf(act { fmNewFolder("f") })
        File(dir, "e").writeText("kept")
        // Renaming onto the existing name e is refused and e keeps its content.
        select("f"); assertEquals("同名文件已存在", act { fmRenameSelected("e") }!!.trim())
        assertEquals("kept", File(dir, "e").readText())
        // With two selected, the one first in the listing (the one the dialog shows) is renamed.
        load(); select("f"); select("e"); act { fmRenameSelected("d") }
        // e comes first in the listing and is the one renamed, so d now holds e's text.
        assertEquals("kept", File(dir, "d").readText())
        // f is listed and selected, then gone before the step.
        File(dir, "f").delete()
        // Selection only builds a path string, so the vanished f can still be selected and the
        // chmod reaches the shell.
        select("f"); failed += act { fmChmodSelected("644") }
        File(dir, "f").writeText("x"); load(); File(dir, "f").delete()
        select("f"); failed += act { fmRenameSelected("g") }
        // Loading a folder that does not exist sets fmError.
        load("$dir/none")
        assertEquals("目录不存在或不可访问", vm.fmError)
        failed += act { fmNewFile("x") }
        // Every failure message must name the folder it concerned, which shows the shell's error
        // text was passed on.
        for (message in failed) assertTrue(message, message!!.contains(dir.path))
    }

    @Test
    fun job28_textFileOpenedEditedAndSaved() {
        File(dir, "NOTEBOOK.txt").writeText("hello")
        load(); vm.fmOpenText(item("NOTEBOOK.txt"))
        await(what = "the text") { !vm.fmEditorLoading }
        assertEquals("hello", vm.fmEditorText)
        vm.fmEditorText = "hello, world"
        vm.consumeSnack(); vm.fmSaveEditor()
        await(what = "the save") { vm.snack != null }
        assertEquals("已保存", vm.snack)
        assertEquals("hello, world", File(dir, "NOTEBOOK.txt").readText())
        // After a save the original text matches the saved one.
        assertEquals(vm.fmEditorText, vm.fmEditorOriginal)
        // A save that cannot be written is a failure, even when the error names a file holding "OK".
        dir.deleteRecursively(); vm.fmEditorText = "lost"
        vm.consumeSnack(); vm.fmSaveEditor()
        await(what = "the failed save") { vm.snack != null }
        // fmEditorOriginal must not take the unsaved text.
        assertTrue(vm.snack!!, vm.snack != "已保存" && vm.fmEditorOriginal != "lost")
        vm.fmCloseEditor()
        assertNull(vm.fmEditorPath)
    }

    @Test
    fun job28_binaryFileIsNotOpenedAsText() {
        // The content includes a zero byte.
        File(dir, "blob.bin").writeBytes(byteArrayOf(1, 0, 2))
        load(); vm.fmOpenText(item("blob.bin"))
        await(what = "the text") { !vm.fmEditorLoading }
        assertEquals("这是二进制文件，不能用文本编辑器打开", vm.fmEditorError)
    }

    @Test
    fun job29_apkInspectedEntryPreviewedAndInstalled() {
        // The stand-in's Game APK with a text entry added.
        val entries = ZipFile("/data/app/com.example.game-1/base.apk").use { z ->
            z.entries().toList().map { it.name to z.getInputStream(it).readBytes() }
        }
        // Entries are stored uncompressed by JobsInput.zip, with the extra text entry appended
        // after the APK's own.
        JobsInput.zip(File(dir, "game.apk"), *entries.toTypedArray(), "assets/readme.txt" to "read me".toByteArray())
        load(); vm.fmOpenApk(item("game.apk"))
        await(what = "the APK details") { !vm.apkBusy }
        val d = vm.apkDetails!!
        // Package name and version are read from the APK itself, not from the file name.
        assertEquals("com.example.game" to "3.0", d.packageName to d.versionName)
        vm.apkPreviewEntry("assets/readme.txt")
        assertEquals("read me", vm.apkPreview?.content)
        vm.apkInstallCurrent()
        await(what = "the install") { vm.snack != null }
        assertEquals("已安装 ${d.label}", vm.snack)
        // The install must replace the installed base.apk with the new file's bytes.
        assertTrue(File("/data/app/com.example.game-1/base.apk").readBytes().contentEquals(File(dir, "game.apk").readBytes()))
        // Installing straight from the file manager reports the file name instead of the app
        // label.
        assertTrue(act { fmInstallApk(item("game.apk")) }!!.startsWith("已安装 game.apk"))
    }

    @Test
    fun job29_fileThatIsNoApkIsReported() {
        // A text file that only carries an .apk name.
        File(dir, "fake.apk").writeText("not an apk")
        load(); vm.fmOpenApk(item("fake.apk"))
        await(what = "the APK details") { !vm.apkBusy }
        assertNull(vm.apkDetails)
        assertTrue(vm.apkError != null)
        // The installer's parse error is passed on in the message.
        assertTrue(act { fmInstallApk(item("fake.apk")) }!!.contains("INSTALL_PARSE_FAILED_NOT_APK"))
    }

    @Test
    fun job30_selectedArchiveExtractedNextToIt() {
        // The space in the name is there to check the output folder's name: "my pack.zip" gives
        // my_pack_unpack.
        JobsInput.zip(File(dir, "my pack.zip"), "docs/x.txt" to "X".toByteArray())
        File(dir, "plain.txt").writeText("p")
        load(); select("plain.txt")
        // plain.txt alone is not an archive, so the supported formats are listed instead.
        assertEquals("只支持 zip / tar / tar.gz / tgz / tar.md5", act { fmExtractSelected() })
        // Deselects plain.txt and selects the zip, leaving only the archive selected.
        select("plain.txt"); select("my pack.zip")
        assertEquals("已解压到 my_pack_unpack", act { fmExtractSelected() })
        assertEquals("X", File(dir, "my_pack_unpack/docs/x.txt").readText())
        // The listing is reloaded after extraction and shows the new folder.
        assertTrue(vm.fmItems.any { it.name == "my_pack_unpack" })
    }
}
