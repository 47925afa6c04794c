/*
 * Drives the USB fastboot screen state: it lists attached devices, gets USB permission, opens a
 * UsbFastboot.Session and then runs flash, erase and reboot commands through it. Blocking session
 * calls run on Dispatchers.IO inside viewModelScope, and their results go back into observable
 * fields, usbLog and snackbar messages. The call order is refreshUsbDevices, then
 * requestUsbPermission (which connects once access is granted), then selectUsbImage, then
 * usbFlash. usbSession is the one open session that every command shares. disconnectUsb closes it
 * and resets the connection state.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.UsbFastboot
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    // ── 高级功能：USB fastboot ──────────────────────────────────────────────────
    private fun deviceFromIntent(intent: Intent): UsbDevice? =
        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
    private var pendingUsbDevice: UsbDevice? = null

    /** 刷新 USB 设备列表。 */
    fun refreshUsbDevices() {
        val usb = getApplication<Application>().getSystemService(Context.USB_SERVICE) as UsbManager
        usbDevices = UsbFastboot.findDevices(usb)
    }

    /**
     * Asks UsbManager on each call, so the answer reflects grants made after the device list was
     * built.
     */
    fun hasUsbPermission(info: UsbFastboot.DeviceInfo): Boolean {
        val usb = getApplication<Application>().getSystemService(Context.USB_SERVICE) as UsbManager
        return usb.hasPermission(info.device)
    }

    /** 申请 USB 权限；已授权则直接连接，否则记下待连接的设备。 */
    fun requestUsbPermission(info: UsbFastboot.DeviceInfo) {
        // If access is already granted, the device connects at once and no PendingIntent is
        // created.
        ensureUsbReceiver()
        val usb = getApplication<Application>().getSystemService(Context.USB_SERVICE) as UsbManager
        if (usb.hasPermission(info.device)) {
            connectUsb(info.device)
            return
        }
        pendingUsbDevice = info.device
        val action = "com.fentero.toolbox.USB_PERMISSION"
        val intent = Intent(action).setPackage(getApplication<Application>().packageName)
        // The deviceId is the request code, so each device gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces that intent's extras on a repeated request. The intent must
        // be mutable so that UsbManager can add the device and grant-result extras to the
        // broadcast.
        val pi = PendingIntent.getBroadcast(
            getApplication<Application>(),
            info.device.deviceId,
            intent,
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        usb.requestPermission(info.device, pi)
    }

    private var usbSession: UsbFastboot.Session? = null
    val usbLog = mutableStateListOf<String>()

    /** 打开 fastboot 会话并读取设备变量。 */
    private fun connectUsb(device: UsbDevice) {
        // Earlier connection state is cleared before opening, so a failed attempt never shows the
        // previous device's variables.
        viewModelScope.launch {
            usbError = null
            usbBusy = true
            usbLog.clear()
            usbVars = emptyList()
            usbConnectedName = null
            val usb = getApplication<Application>().getSystemService(Context.USB_SERVICE) as UsbManager
            val sess = UsbFastboot.Session(usb, device)
            // open() returns null on success and an error message otherwise.
            val failure = withContext(Dispatchers.IO) { sess.open() }
            if (failure != null) {
                usbBusy = false
                usbError = failure
                sess.close()
                setSnack(failure)
                return@launch
            }
            // An existing session is closed only after the new one opens, so a failed connect
            // leaves it untouched.
            usbSession?.close()
            usbSession = sess
            usbConnectedName = device.productName ?: device.manufacturerName ?: "Fastboot 设备"
            // Joins three device numbers into a key. For example, deviceId 1003, vendorId 6353 and
            // productId 20199 give "1003:6353:20199".
            usbConnectedKey = "${device.deviceId}:${device.vendorId}:${device.productId}"
            usbLog.add("已连接 ${device.productName ?: "fastboot"}")
            usbVars = withContext(Dispatchers.IO) { sess.getVarAll() }
            usbBusy = false
            refreshUsbDevices()
        }
    }

    fun disconnectUsb() {
        usbSession?.close()
        usbSession = null
        usbConnectedName = null
        usbConnectedKey = null
        usbVars = emptyList()
        usbLog.clear()
        usbError = null
    }

    /** 选择固件镜像文件，复制到缓存。 */
    fun selectUsbImage(uri: Uri, displayName: String) {
        viewModelScope.launch {
            // A millisecond timestamp gives each copy a new cache name, and the previous image
            // file is deleted only after a new copy succeeds.
            val out = File(getApplication<Application>().cacheDir, "usb_${System.currentTimeMillis()}.img")
            op = Operation("准备镜像", "复制到缓存…", 0f)
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // The result is true only when a stream was opened and fully copied. A null
                    // stream or any exception gives false, and the partial file is then deleted.
                    getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
                        out.outputStream().use { input.copyTo(it) }
                    } != null
                }.getOrDefault(false)
            }
            op = null
            if (!ok) { out.delete(); usbError = "读取镜像失败"; return@launch }
            usbImage?.delete()
            usbImage = out
            usbImageName = displayName
            // 根据文件名猜 partition：去扩展名，去非法字符。
            val guess = displayName.substringBeforeLast('.')
                .ifBlank { "boot" }
                .replace(Regex("[^A-Za-z0-9_-]"), "_")
            usbPartition = guess
        }
    }

    fun usbFlash() {
        val sess = usbSession ?: run { usbError = "请先连接 fastboot 设备"; return }
        val img = usbImage ?: run { usbError = "请先选择镜像"; return }
        // The return inside ifEmpty leaves usbFlash itself, so a blank partition name stops the
        // call after setting the error.
        val part = usbPartition.trim().ifEmpty { usbError = "分区名为空"; return }
        // Input checks run before the busy check, so missing input is still reported while another
        // operation is running.
        if (usbBusy || op != null) return
        viewModelScope.launch {
            usbBusy = true
            usbProgress = 0f
            usbError = null
            op = Operation("USB 刷写 $part", "传输中…", 0f)
            val failure = withContext(Dispatchers.IO) {
                // The progress callback runs on the IO thread and writes usbProgress directly.
                sess.flash(part, img) { usbProgress = it }
            }
            op = null
            usbBusy = false
            if (failure == null) {
                usbProgress = 1f
                usbLog.add("刷写 $part 完成")
                setSnack("已刷入 $part")
            } else {
                usbError = failure
                usbLog.add("刷写失败：$failure")
                setSnack(failure.take(160))
            }
        }
    }

    fun usbErase() {
        val sess = usbSession ?: return
        val part = usbPartition.trim().ifEmpty { return }
        viewModelScope.launch {
            usbBusy = true
            // erase returns the raw device reply, and success is judged by whether it contains
            // "OKAY". The reply is cut to 120 characters for the log and 160 for the snackbar.
            val ok = withContext(Dispatchers.IO) { sess.erase(part) }
            usbBusy = false
            usbLog.add("erase:$part -> ${ok.take(120)}")
            setSnack(if (ok.contains("OKAY")) "已擦除 $part" else ok.take(160))
        }
    }

    fun usbReboot(target: String) {
        val sess = usbSession ?: return
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) { sess.reboot(target) }
            usbLog.add("reboot $target -> ${res.take(120)}")
            // A snackbar appears only when the reply lacks "OKAY"; a successful reboot is recorded
            // only in the log.
            if (!res.contains("OKAY")) setSnack(res.take(160))
        }
    }
}
