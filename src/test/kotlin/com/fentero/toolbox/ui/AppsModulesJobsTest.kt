/*
 * Exercises the app list, Magisk module install, toggle and removal, and the module store's search
 * and install, all through MainViewModel. Each test starts from startedViewModel, fires an action
 * and then polls view model fields such as op, appsLoading, moduleInstallBusy, toolResult or
 * moduleSearchBusy until it has finished. Effects are then checked on the device's files and on
 * pm.log, whose last line records the latest package manager command. The store tests point the
 * fentero.store.api system property at the local server that ModuleStoreStandIn starts.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.fentero.toolbox.ModuleStoreStandIn
import com.fentero.toolbox.await
import com.fentero.toolbox.core.AppEntry
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.startedViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Apps, modules and the module store (jobs 7-9), through MainViewModel as their screens call it. */
@RunWith(RobolectricTestRunner::class)
class AppsModulesJobsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * After each app action only the last line is read, so each action is expected to append one
     * line ending in its command and the package name.
     */
    private val pmLog = File("stubs/device/run/pm.log")

    /**
     * An action counts as finished only when no operation shows and neither the app list nor a
     * module install is busy.
     */
    private fun MainViewModel.settled() = await(what = "the action") { op == null && !appsLoading && !moduleInstallBusy }

    /**
     * Each call writes into a fresh picked/<nanoTime> folder under filesDir; module.prop carries
     * the id, name, version, versionCode and author, and any extra entries follow it.
     */
    private fun moduleZip(id: String, vararg extra: Pair<String, ByteArray>) = JobsInput.zip(
        File(app.filesDir, "picked/${System.nanoTime()}/$id.zip"),
        "module.prop" to "id=$id\nname=Test $id\nversion=v1\nversionCode=1\nauthor=t\n".toByteArray(), *extra,
    )

    @Test
    fun job07_appsListedAndEachActionReachesThePhone() {
        // Registers the package with Robolectric's package manager so that loadApps lists it under
        // its label "Notes".
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"; versionName = "1.2"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "Notes" }
        })
        val vm = startedViewModel()
        vm.loadApps(); vm.settled()
        val notes = vm.apps.single { it.pkg == "com.example.notes" }
        assertEquals("Notes", notes.label)
        // Freezing must show in the reloaded list as enabled = false.
        vm.appAction(notes, AppAction.FREEZE); vm.settled()
        assertFalse(vm.apps.single { it.pkg == notes.pkg }.enabled)
        vm.appAction(notes, AppAction.EXTRACT); vm.settled()
        // The extracted APK is named <label>_<package>.apk under Paths.APK_DIR and must match the
        // phone's base.apk byte for byte.
        val apk = File("${Paths.APK_DIR}/Notes_com.example.notes.apk")
        assertEquals("位置：\n$apk", vm.toolResult?.content)
        assertTrue(apk.readBytes().contentEquals(File("/data/app/com.example.notes-1/base.apk").readBytes()))
        // Each remaining action paired with the pm command its log line must end with, e.g. STOP
        // gives "force-stop com.example.notes".
        val recorded = listOf(AppAction.UNFREEZE to "enable", AppAction.STOP to "force-stop", AppAction.CLEAR to "clear", AppAction.UNINSTALL to "uninstall --user 0")
        for ((action, record) in recorded) {
            vm.appAction(notes, action); vm.settled()
            assertTrue(vm.snack, pmLog.readLines().last().endsWith("$record com.example.notes"))
        }
        // CLEAR is expected to have removed the app's shared_prefs folder on the phone.
        assertFalse(File("/data/data/com.example.notes/shared_prefs").exists())
    }

    @Test
    fun job07_actionsOnPackageThePhoneLacksReportTheFailure() {
        val vm = startedViewModel()
        // A package the device does not have, so every action on it must report a failure.
        val ghost = AppEntry("com.example.ghost", "Ghost", false, true, "1")
        vm.appAction(ghost, AppAction.EXTRACT); vm.settled()
        // EXTRACT fails with the missing APK path message, while FREEZE passes on the package
        // manager's own error text.
        assertEquals("FAILED:找不到 APK 路径", vm.snack?.trim())
        vm.appAction(ghost, AppAction.FREEZE); vm.settled()
        assertTrue(vm.snack, vm.snack!!.contains("Unknown package: com.example.ghost"))
    }

    @Test
    fun job08_moduleInstalledFromZipListedToggledAndRemoved() {
        val vm = startedViewModel()
        // The module lands in modules_update rather than being live, which is why its listing is
        // marked updatePending.
        vm.installModule(Uri.fromFile(moduleZip("jobs08mod", "service.sh" to "true\n".toByteArray())))
        await(what = "the install") { vm.toolResult != null }
        assertEquals(vm.toolResult?.content, "模块已安装", vm.toolResult?.title)
        assertTrue(File("/data/adb/modules_update/jobs08mod/service.sh").exists())
        await(what = "the module list") { vm.modules.any { it.id == "jobs08mod" } }
        // A module already present on the device is listed too, so the listing holds more than the
        // new module.
        assertTrue(vm.modules.any { it.name == "Sample Tweaks" })
        val m = vm.modules.single { it.id == "jobs08mod" }
        assertTrue(m.updatePending && !m.disabled)
        // Disabling is expected to create a file named disable in the module's folder.
        vm.toggleModule(m, false)
        await(what = "the toggle") { vm.modules.single { it.id == "jobs08mod" }.disabled }
        assertTrue(File(m.dir, "disable").exists())
        vm.removeModule(m)
        await(what = "the removal") { vm.modules.none { it.id == "jobs08mod" } }
        assertFalse(File(m.dir).exists())
    }

    @Test
    fun job08_zipWithoutModulePropAndUnreadableFileAreReported() {
        val vm = startedViewModel()
        // A zip holding only readme.txt; the failure must name the missing module format.
        val notModule = JobsInput.zip(File(app.filesDir, "picked/notmodule.zip"), "readme.txt" to "hi".toByteArray())
        vm.installModule(Uri.fromFile(notModule)); vm.settled()
        assertEquals("安装失败", vm.toolResult?.title)
        assertTrue(vm.toolResult!!.content.contains("not a Magisk module"))
        // A Uri to a file that does not exist gives a snack instead of a toolResult.
        vm.installModule(Uri.fromFile(File(app.filesDir, "missing.zip"))); vm.settled()
        assertEquals("无法读取模块包", vm.snack)
    }

    @Test
    fun job09_storeSearchFindsModuleByNameWordAndInstallsIt() {
        // Set before the view model is made, so the store requests go to the local server on its
        // chosen port.
        System.setProperty("fentero.store.api", "http://127.0.0.1:${ModuleStoreStandIn.port}")
        val vm = startedViewModel()
        vm.searchModules("quiet")
        await(what = "the search") { !vm.moduleSearchBusy }
        // The query "quiet" must match exactly one module.
        val m = vm.remoteModules.single()
        assertEquals("stubdev/quiet-boot", m.fullName)
        vm.installRemoteModule(m); vm.settled()
        assertEquals(vm.toolResult?.content, "模块已安装", vm.toolResult?.title)
        assertTrue(File("/data/adb/modules_update/quiet-boot/customize.sh").exists())
        // A repository without a release comes as a zipball whose files sit under one top folder.
        vm.searchModules("dns")
        await(what = "the search") { !vm.moduleSearchBusy }
        vm.installRemoteModule(vm.remoteModules.single()); vm.settled()
        assertEquals("模块已安装", vm.toolResult?.title)
        assertTrue(File("/data/adb/modules_update/dns-tweak/module.prop").exists())
    }

    @Test
    fun job09_searchTheServerRefusesShowsItsMessage() {
        System.setProperty("fentero.store.api", "http://127.0.0.1:${ModuleStoreStandIn.port}")
        val vm = startedViewModel()
        // A 300-character query that the server refuses; its message becomes moduleSearchError and
        // the result list stays empty.
        vm.searchModules("x".repeat(300))
        await(what = "the search") { !vm.moduleSearchBusy }
        assertEquals("Validation Failed", vm.moduleSearchError)
        assertTrue(vm.remoteModules.isEmpty())
    }
}
