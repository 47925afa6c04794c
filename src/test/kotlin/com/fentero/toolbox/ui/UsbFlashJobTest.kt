/*
 * Covers the USB fastboot flash flow end to end. The app lists the attached device, gets
 * permission and connects, then copies a picked image. It then flashes, erases and reboots, each
 * checked against what the FastbootStandIn phone records. The view model is built directly with
 * the fastboot shadows installed. waitFor idles the main looper while polling, so main-thread
 * tasks keep running during each wait.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.fentero.toolbox.FastbootConnectionShadow
import com.fentero.toolbox.FastbootStandIn
import com.fentero.toolbox.FastbootUsbManagerShadow
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The USB flash screen's job, through MainViewModel as the screen calls it, on the fastboot stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FastbootConnectionShadow::class, FastbootUsbManagerShadow::class])
class UsbFlashJobTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = MainViewModel(app)
    private val phone = FastbootStandIn.attach(app)

    /**
     * Idles the main looper about every 10 ms until done holds, and fails after 30 s.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun connect() {
        vm.refreshUsbDevices()
        val info = vm.usbDevices.single()
        // Permission starts absent; requesting it is followed by the connection that the wait
        // expects.
        assertFalse(vm.hasUsbPermission(info))
        vm.requestUsbPermission(info)
        waitFor("the connection") { vm.usbConnectedName != null && !vm.usbBusy }
        assertTrue(vm.hasUsbPermission(info))
    }

    private fun pick(name: String, bytes: ByteArray) {
        val file = File(app.filesDir, "picked/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        vm.selectUsbImage(Uri.fromFile(file), name)
        waitFor("the image copy") { vm.usbImageName == name }
    }

    @Test
    fun job31_listsAuthorisesConnectsFlashesErasesAndRebootsTheDevice() {
        connect()
        // usbVars holds name-value pairs read from the device once connected.
        assertEquals("standin", vm.usbVars.toMap()["product"])
        assertEquals("a", vm.usbVars.toMap()["current-slot"])

        val image = Random(7).nextBytes(100_000)
        pick("boot.img", image)
        // The target partition is taken from the file name: boot.img gives boot.
        assertEquals("boot", vm.usbPartition)
        vm.usbFlash()
        waitFor("the flash") { !vm.usbBusy }
        assertNull(vm.usbError)
        // With current slot a, flashing boot writes boot_a.
        assertArrayEquals(image, phone.images["boot_a"])

        vm.usbErase()
        // phone.erased is checked as well, since !usbBusy alone could also hold before the erase
        // has begun.
        waitFor("the erase") { phone.erased.isNotEmpty() && !vm.usbBusy }
        assertEquals(listOf("boot_a"), phone.erased)
        assertTrue(vm.usbLog.last(), vm.usbLog.last().endsWith("OKAY"))

        vm.usbReboot("bootloader")
        waitFor("the reboot") { vm.usbLog.last().startsWith("reboot") }
        assertEquals("bootloader", phone.rebootTarget)
    }

    @Test
    fun job31_aLongEraseIsAwaitedPastItsInfoMessage() {
        connect()
        // Makes the phone's work take 18 s; the erase must still end with OKAY rather than stop at
        // an earlier reply.
        phone.workMs = 18_000
        vm.usbErase()
        waitFor("the erase") { vm.usbLog.lastOrNull().orEmpty().startsWith("erase") }
        assertTrue(vm.usbLog.last(), vm.usbLog.last().endsWith("OKAY"))
    }

    @Test
    fun job31_aFailAnswerIsReportedAsAnError() {
        connect()
        // The phone has no partition named nosuch, so it answers FAIL and stores no image.
        pick("nosuch.img", ByteArray(4096) { 1 })
        vm.usbFlash()
        waitFor("the flash") { !vm.usbBusy }
        assertTrue(vm.usbError.orEmpty(), vm.usbError.orEmpty().contains("FAIL"))
        assertTrue(phone.images.isEmpty())
    }
}
