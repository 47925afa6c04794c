/*
 * Stand-ins for the phone's USB host stack under Robolectric, in front of FastbootStandIn.
 * FastbootConnectionShadow routes an opened UsbDeviceConnection's claimInterface,
 * releaseInterface, close and bulkTransfer to the stand-in device (Robolectric's own shadow only
 * writes every transfer into a pipe). FastbootUsbManagerShadow keeps Robolectric's UsbManager and
 * answers requestPermission as the system dialog does when the user allows: it grants the
 * permission and sends the caller's PendingIntent with the device and the grant.
 * A test enables both with
 *   @Config(shadows = [FastbootConnectionShadow::class, FastbootUsbManagerShadow::class])
 */
package com.fentero.toolbox

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class FastbootConnectionShadow {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    private val standIn: FastbootStandIn?
        get() = FastbootStandIn.of(ReflectionHelpers.getField<UsbDevice>(real, "mDevice"))

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        val device = standIn ?: return false
        device.claimed = true
        return true
    }

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean {
        val device = standIn ?: return false
        device.claimed = false
        return true
    }

    @Implementation
    fun close() {
        standIn?.claimed = false
    }

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val device = standIn?.takeIf { it.claimed } ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) device.send(buffer, offset, length, timeout)
        else device.receive(buffer, offset, length)
    }
}

@Implements(UsbManager::class)
class FastbootUsbManagerShadow : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        grantPermission(device)
        val reply = Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)
        pi.send(RuntimeEnvironment.getApplication(), 0, reply)
    }
}
