/*
 * Checks the start that init makes. With root granted it fills root, the device card and the
 * partition list, and a started ticker then refreshes the memory figures; with su refused, root
 * stays off and the partitions stay empty until requestRootAgain. The root refusal is switched by
 * an su.deny file under stubs/device/run, removed again in every outcome so later tests find root
 * granted.
 */
package com.fentero.toolbox.ui

import android.app.ActivityManager
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fentero.toolbox.DeviceStandIn
import com.fentero.toolbox.await
import com.fentero.toolbox.core.RootShell
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start App.kt makes: init() asks for root, then fills the device card and the partition list. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelStartTest {
    @Test
    fun job01_initGrantsRootAndLoadsDeviceAndPartitions() {
        DeviceStandIn.setUp()
        val vm = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.init()
        // A loop of its own that waits for the partitions as well as the device; on timeout it
        // falls through to the assertions, which then fail.
        val deadline = System.currentTimeMillis() + 60_000
        while ((vm.partitions.isEmpty() || vm.partitionsLoading || vm.device == null) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val root = vm.root
        assertNotNull(root)
        assertTrue(root!!.granted)
        assertEquals("Magisk", root.type)
        assertNull(vm.op)
        assertEquals(root, vm.device?.root)
        // boot_a must be read with its size, 4096 × 1024 = 4 MiB.
        assertTrue(vm.partitions.any { it.name == "boot_a" && it.size == 4096L * 1024 })

        // The ticker App.kt starts refreshes the card live.
        val am = ApplicationProvider.getApplicationContext<Application>().getSystemService(ActivityManager::class.java)
        // 8L shl 30 = 8 GiB total and 3L shl 30 = 3 GiB available.
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30; availMem = 3L shl 30 })
        vm.startTicker()
        await(what = "the live refresh") {
            // Advances Robolectric's main-looper clock 500 ms on each poll, so that the ticker's
            // delayed refreshes run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            vm.device?.ramAvailable == 3L shl 30
        }
        vm.stopTicker()
    }

    @Test
    fun job01_refusedRootLeavesActionsOffUntilRequestedAgain() {
        DeviceStandIn.setUp()
        // The empty su.deny file makes su refuse root for this test.
        val deny = File("stubs/device/run/su.deny").apply { writeText("") }
        try {
            val vm = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
            vm.init()
            await(what = "the refused start") { vm.snack != null }
            assertEquals(false, vm.root?.granted)
            assertNotNull(vm.device)
            vm.loadPartitions()
            await(what = "the partition read") { !vm.partitionsLoading }
            assertTrue(vm.partitions.isEmpty())
            deny.delete()
            vm.requestRootAgain()
            await(what = "root granted again") { vm.root?.granted == true && vm.partitions.isNotEmpty() }
        } finally {
            deny.delete()
            // Re-grants RootShell so that later tests in the same JVM start with root.
            RootShell.request(10_000)
        }
    }
}
