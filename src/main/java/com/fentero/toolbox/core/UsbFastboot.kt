/*
 * Finds attached USB devices that expose an interface with class 0xFF, subclass 0x42 and protocol
 * 0x03, and talks fastboot over that interface's bulk endpoints. findDevices filters the manager's
 * device list through isFastboot and wraps each match as a DeviceInfo. A Session then claims the
 * interface in open, and each command writes ASCII to the OUT endpoint and gathers the reply
 * through readResponse. flash chains three steps, download, the raw data stream and flash, and
 * checks the reply after each one. The session fields are set only by an open that fully succeeds
 * and are cleared by close, so all commands must run between the two.
 */
package com.fentero.toolbox.core

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File

/**
 * 原生 USB fastboot。
 *
 * 直接用 Android 的 [UsbManager] 枚举
 * Class 0xFF / Subclass 0x42 / Protocol 0x03 接口，并通过 bulk
 * 端点走 fastboot 协议（OKAY/FAIL/DATA 前缀的 ASCII 文本）。
 */
object UsbFastboot {

    /** Writing or erasing a large partition can keep the device busy for minutes before its reply. */
    private const val WRITE_REPLY_TIMEOUT_MS = 600_000

    /** 一个已识别的 fastboot 设备（尚未占用接口的描述句柄）。 */
    data class DeviceInfo(
        val device: UsbDevice,
        val name: String,
        val vendorId: Int,
        val productId: Int,
    ) {
        /**
         * Joins deviceId, vendorId and productId with colons: deviceId 5, vendorId 10 and
         * productId 20 give "5:10:20".
         */
        val key: String get() = "${device.deviceId}:${vendorId}:${productId}"
    }

    fun findDevices(manager: UsbManager): List<DeviceInfo> {
        return manager.deviceList.values
            .filter { isFastboot(it) }
            .map {
                // The display name tries the product name, then the manufacturer name, then a
                // fixed label, and skips null or blank values.
                DeviceInfo(
                    device = it,
                    name = it.productName?.takeIf(String::isNotBlank)
                        ?: it.manufacturerName?.takeIf(String::isNotBlank)
                        ?: "Fastboot 设备",
                    vendorId = it.vendorId,
                    productId = it.productId,
                )
            }
    }

    /**
     * A device matches if any one of its interfaces carries the triple; open repeats the same test
     * to pick the first matching interface.
     */
    fun isFastboot(device: UsbDevice): Boolean =
        (0 until device.interfaceCount).any { i ->
            val inter = device.getInterface(i)
            inter.interfaceClass == 0xFF &&
                inter.interfaceSubclass == 0x42 &&
                inter.interfaceProtocol == 0x03
        }

    /**
     * 一次 fastboot 会话：占用接口、收发 ASCII 命令与大文件。
     * 调用方负责 [open] / [close] 配对。
     */
    class Session(
        private val manager: UsbManager,
        val device: UsbDevice,
    ) {
        /**
         * These four fields are all null while closed, and open assigns them together only after
         * the claim and both endpoints succeed.
         */
        private var connection: UsbDeviceConnection? = null
        private var usbInterface: UsbInterface? = null
        private var endpointIn: UsbEndpoint? = null
        private var endpointOut: UsbEndpoint? = null

        val isOpen: Boolean get() = connection != null

        /** 打开设备并占用 fastboot 接口。需调用方已持有 USB 权限。 */
        fun open() {
            // Closing first drops any earlier claim, so open can be called again on a session that
            // is already open.
            close()
            val inter = (0 until device.interfaceCount)
                .map { device.getInterface(it) }
                .firstOrNull {
                    it.interfaceClass == 0xFF &&
                        it.interfaceSubclass == 0x42 &&
                        it.interfaceProtocol == 0x03
                } ?: error("不是 fastboot 接口")

            val conn = manager.openDevice(device) ?: error("无法打开 USB 设备，请检查 OTG 权限")
            // Passing true as the force flag lets Android detach a kernel driver from the
            // interface if one holds it.
            if (!conn.claimInterface(inter, true)) {
                conn.close()
                error("无法占用 fastboot 接口")
            }
            var epIn: UsbEndpoint? = null
            var epOut: UsbEndpoint? = null
            // Every bulk IN endpoint goes to epIn and every other bulk endpoint to epOut; if a
            // direction has several, the last one wins.
            for (i in 0 until inter.endpointCount) {
                val ep = inter.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.direction == UsbConstants.USB_DIR_IN) epIn = ep else epOut = ep
                }
            }
            // Before throwing, the interface and connection are released so nothing stays claimed,
            // and the fields stay null.
            if (epIn == null || epOut == null) {
                conn.releaseInterface(inter)
                conn.close()
                error("fastboot 端点不完整")
            }
            connection = conn
            usbInterface = inter
            endpointIn = epIn
            endpointOut = epOut
        }

        /**
         * Each release step swallows its own error, so the fields are always reset, even when the
         * device is already gone or was never opened.
         */
        fun close() {
            try {
                usbInterface?.let { connection?.releaseInterface(it) }
            } catch (_: Throwable) {
            }
            try {
                connection?.close()
            } catch (_: Throwable) {
            }
            connection = null
            usbInterface = null
            endpointIn = null
            endpointOut = null
        }

        /** 读取 fastboot 变量；无 OKAY 或值为空时返回 null。 */
        fun getVar(name: String): String? {
            // A reply of "OKAYabc" gives "abc", while a bare "OKAY" or any "FAIL" reply gives
            // null.
            val response = command("getvar:$name")
            return if (response.contains("OKAY")) {
                response.substringAfter("OKAY").trim().ifBlank { null }
            } else null
        }

        /** 发送一条命令并返回设备最终响应。 */
        fun command(cmd: String, timeoutMs: Int = 15_000): String {
            val conn = connection ?: error("USB 未连接")
            val out = endpointOut ?: error("USB 输出端点缺失")
            val bytes = cmd.toByteArray(Charsets.US_ASCII)
            // The whole command goes in one bulk transfer with a 10 s timeout, and the reply is
            // then awaited for up to timeoutMs (15 s unless the command's device-side work is long).
            val sent = conn.bulkTransfer(out, bytes, bytes.size, 10_000)
            if (sent < 0) error("发送命令失败：$cmd")
            return readResponse(timeoutMs)
        }

        /** 擦除分区。 */
        fun erase(partition: String): String = command("erase:$partition", WRITE_REPLY_TIMEOUT_MS)

        /** 重启到指定模式（空串 = 普通重启）。 */
        fun reboot(target: String = ""): String = command(if (target.isBlank()) "reboot" else "reboot-$target")

        /** 把文件刷入分区：先 download，再 flash。 */
        fun flash(partition: String, file: File, onProgress: (Float) -> Unit) {
            val total = file.length()
            // file.length() is 0 for a missing file, so this check also catches that case.
            if (!file.exists() || total <= 0L) error("镜像文件为空")
            // The download argument is exactly eight hex digits: 1,048,576 bytes is sent as
            // "00100000".
            if (total > 0xFFFF_FFFFL) error("镜像超过 4 GB，fastboot 下载协议不支持")

            val sizeHex = "%08x".format(total)
            val first = command("download:$sizeHex")
            // The raw bytes may be sent only after a DATA reply.
            if (!first.startsWith("DATA")) error("设备拒绝下载：${first.trim().take(160)}")

            // 发送镜像本体
            val conn = connection ?: error("USB 未连接")
            val out = endpointOut ?: error("USB 输出端点缺失")
            var sent = 0L
            file.inputStream().use { input ->
                val buffer = ByteArray(16_384)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    var offset = 0
                    while (offset < read) {
                        // bulkTransfer can accept fewer bytes than asked, so the transfer resumes
                        // from offset until the whole buffer read is written; a result of zero or
                        // less aborts.
                        val chunk = conn.bulkTransfer(out, buffer, offset, read - offset, 30_000)
                        if (chunk <= 0) error("传输中断")
                        offset += chunk
                    }
                    sent += read
                    // Progress is reported after each buffer: 32768 of 65536 bytes gives 0.5.
                    onProgress((sent.toFloat() / total).coerceIn(0f, 1f))
                }
            }
            // The device must answer OKAY after the last byte before the flash command is sent.
            val afterData = readResponse(30_000)
            if (!afterData.contains("OKAY")) error("下载失败：${afterData.trim().take(160)}")

            val flashResp = command("flash:$partition", WRITE_REPLY_TIMEOUT_MS)
            if (!flashResp.contains("OKAY")) error("刷写失败：${flashResp.trim().take(240)}")
        }

        /**
         * Polls the IN endpoint in 2 s slices until the deadline passes. It returns once the text
         * holds DATA plus at least 8 more characters, or contains OKAY or FAIL anywhere. If part
         * of a reply other than INFO messages has arrived and a poll then reads nothing, it stops;
         * after INFO the device is still working, so it waits on for the final status. If nothing
         * arrives at all, it returns an empty string, which has no OKAY or DATA, so every caller
         * treats it as a failure.
         */
        private fun readResponse(timeoutMs: Int): String {
            val conn = connection ?: error("USB 未连接")
            val inEp = endpointIn ?: error("USB 输入端点缺失")
            val buffer = ByteArray(4096)
            val sb = StringBuilder()
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                val read = conn.bulkTransfer(inEp, buffer, buffer.size, 2_000)
                if (read > 0) {
                    sb.append(String(buffer, 0, read, Charsets.US_ASCII))
                    val text = sb.toString()
                    if (text.startsWith("DATA") && text.length >= 12) return text
                    if (text.contains("OKAY") || text.contains("FAIL")) return text
                } else if (sb.isNotEmpty() && !sb.startsWith("INFO")) {
                    // 已收到部分数据且本次未读到新数据，结束读取
                    break
                }
            }
            return sb.toString()
        }
    }
}
