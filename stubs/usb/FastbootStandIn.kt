/*
 * Stand-in for a phone in fastboot mode on the USB OTG port (a device is not rebuilt). It is a
 * UsbDevice with the fastboot interface (class 0xFF, subclass 0x42, protocol 0x03, one bulk IN and
 * one bulk OUT endpoint) that answers the fastboot commands written to its OUT endpoint: getvar,
 * download with DATA, then the bytes, then OKAY, flash, erase, reboot and reboot-<mode>, FAIL for
 * unknown partitions and commands. It keeps what it was sent: images per partition, erased
 * partitions and the reboot target. FastbootShadows.kt puts it behind Robolectric's UsbManager
 * and UsbDeviceConnection.
 */
package com.fentero.toolbox

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf

class FastbootStandIn(val name: String = "/dev/bus/usb/001/002") {
    val vars = linkedMapOf(
        "product" to "standin",
        "serialno" to "STANDIN0001",
        "version" to "0.4",
        "slot-count" to "2",
        "current-slot" to "a",
        "unlocked" to "yes",
        "secure" to "no",
        "max-download-size" to "0x4000000",
        "partition-size:boot_a" to "0x4000000",
        "partition-size:boot_b" to "0x4000000",
        "partition-size:vbmeta_a" to "0x10000",
        "partition-size:vbmeta_b" to "0x10000",
        "partition-size:userdata" to "0x40000000",
    )
    val images = mutableMapOf<String, ByteArray>()
    val erased = mutableListOf<String>()
    var rebootTarget: String? = null
    var claimed = false
    /** Device-side time a flash or erase takes: it says INFO at once and its final reply comes this much later. */
    var workMs = 0L

    /** When the OKAY of a flash or erase still being worked on may be read; 0 when none is pending. */
    private var okayAt = 0L

    private val replies = ArrayDeque<ByteArray>()
    private var downloading: ByteArrayOutputStream? = null
    private var downloadLeft = 0L
    private var downloaded: ByteArray? = null

    val device: UsbDevice = run {
        val fastboot = UsbInterface(0, 0, "fastboot", 0xFF, 0x42, 0x03)
        fastboot.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(0x01, 2, 512, 0)))
        val config = UsbConfiguration(1, "fastboot", 0x80, 250)
        config.setInterfaces(arrayOf(fastboot))
        val serial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = vars.getValue("serialno")
        }
        UsbDevice.Builder(name, 0x18d1, 0x4ee0, 0, 0, 0, "Stand-in", "Fastboot stand-in", "1.0",
            arrayOf(config), vars.getValue("serialno"), false, false, false, false, false).build(serial)
    }

    /** The host writes to the OUT endpoint: the next bytes of a download, or one command. */
    @Synchronized
    fun receive(buffer: ByteArray, offset: Int, length: Int): Int {
        val data = downloading
        if (data != null) {
            val n = minOf(length.toLong(), downloadLeft).toInt()
            data.write(buffer, offset, n)
            downloadLeft -= n
            if (downloadLeft == 0L) {
                downloaded = data.toByteArray()
                downloading = null
                reply("OKAY")
            }
            return n
        }
        answer(String(buffer, offset, length, Charsets.US_ASCII))
        return length
    }

    /**
     * The host reads the IN endpoint: one pending reply packet, or -1 (a timeout) when none. A final
     * reply still being worked on is waited for up to [timeoutMs], as a real transfer blocks.
     */
    @Synchronized
    fun send(buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        if (okayAt > 0 && replies.isEmpty()) {
            Thread.sleep(minOf(timeoutMs.toLong(), okayAt - System.currentTimeMillis()).coerceAtLeast(0))
            if (System.currentTimeMillis() < okayAt) return -1
            reply("OKAY"); okayAt = 0
        }
        val packet = replies.removeFirstOrNull() ?: return -1
        val n = minOf(length, packet.size)
        packet.copyInto(buffer, offset, 0, n)
        if (n < packet.size) replies.addFirst(packet.copyOfRange(n, packet.size))
        return n
    }

    private fun reply(text: String) = replies.addLast(text.toByteArray(Charsets.US_ASCII))

    /** The OKAY that ends a flash or erase, after INFO and [workMs] when the work takes time. */
    private fun done(cmd: String) {
        if (workMs <= 0) return reply("OKAY")
        reply("INFO$cmd in progress")
        okayAt = System.currentTimeMillis() + workMs
    }

    /** A partition name without its slot suffix means the current slot's, as on a device. */
    private fun partition(name: String): String? {
        val slotted = "${name}_${vars["current-slot"]}"
        return when {
            "partition-size:$name" in vars -> name
            "partition-size:$slotted" in vars -> slotted
            else -> null
        }
    }

    private fun answer(cmd: String) {
        val arg = cmd.substringAfter(':')
        when {
            cmd == "getvar:all" -> {
                vars.forEach { (k, v) -> reply("INFO$k:$v") }
                reply("OKAY")
            }
            cmd.startsWith("getvar:") -> reply(vars[arg]?.let { "OKAY$it" } ?: "FAILGetVar Variable Not found")
            cmd.startsWith("download:") -> {
                val size = arg.toLongOrNull(16)
                if (size == null || size <= 0 || size > vars.getValue("max-download-size").removePrefix("0x").toLong(16)) {
                    reply("FAILdata size not allowed")
                } else {
                    downloading = ByteArrayOutputStream()
                    downloadLeft = size
                    reply("DATA%08x".format(size))
                }
            }
            cmd.startsWith("flash:") -> {
                val part = partition(arg)
                val image = downloaded
                when {
                    part == null -> reply("FAILpartition does not exist")
                    image == null -> reply("FAILno image downloaded")
                    image.size > vars.getValue("partition-size:$part").removePrefix("0x").toLong(16) ->
                        reply("FAILimage too large for partition")
                    else -> { images[part] = image; erased.remove(part); done(cmd) }
                }
            }
            cmd.startsWith("erase:") -> {
                val part = partition(arg)
                if (part == null) reply("FAILpartition does not exist")
                else { images.remove(part); erased += part; done(cmd) }
            }
            cmd == "reboot" -> { rebootTarget = "system"; reply("OKAY") }
            cmd == "reboot-bootloader" || cmd == "reboot-recovery" -> {
                rebootTarget = cmd.removePrefix("reboot-")
                reply("OKAY")
            }
            else -> reply("FAILunknown command")
        }
    }

    companion object {
        private val attached = mutableMapOf<String, FastbootStandIn>()

        fun of(device: UsbDevice): FastbootStandIn? = synchronized(attached) { attached[device.deviceName] }

        /**
         * Plugs a new stand-in into the context's UsbManager (Robolectric's), with USB permission
         * already granted when [granted], and sends the system's attach broadcast.
         */
        fun attach(context: Context, granted: Boolean = false): FastbootStandIn {
            val standIn = FastbootStandIn()
            synchronized(attached) { attached[standIn.name] = standIn }
            val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
            shadowOf(usb).addOrUpdateUsbDevice(standIn.device, granted)
            context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, standIn.device))
            return standIn
        }
    }
}
