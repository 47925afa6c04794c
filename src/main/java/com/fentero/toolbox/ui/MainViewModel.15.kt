/*
 * Holds the state behind several screens: inspecting an APK picked in the file manager, searching
 * for and installing remote modules, resetting the editor, refreshing the device snapshot every
 * second, and tracking a USB session. Slow work runs on Dispatchers.IO inside viewModelScope.
 * Results are written back to state fields such as apkDetails, op, toolResult, snack and device,
 * which the UI reads. Busy flags and the shared op field block requests that would overlap.
 * onCleared stops the ticker, closes any USB session, and unregisters the receiver if
 * ensureUsbReceiver registered it.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.ApkInspector
import com.fentero.toolbox.core.DeviceSnapshot
import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.LogPayload
import com.fentero.toolbox.core.ModuleStoreRepo
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.RootShell
import com.fentero.toolbox.core.UsbFastboot
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    private var tickerJob: Job? = null

    // Long-lived USB fastboot/EDL session.
    private var usbSession: UsbFastboot.Session? = null
    /**
     * Set only after registration succeeds, so onCleared never unregisters a receiver that was
     * never registered.
     */
    private var usbReceiverRegistered = false

    // Drops the USB session once the device is unplugged.
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only detach events act here; the permission and attach actions in the filter reach
            // this method but are ignored.
            if (intent.action == "android.hardware.usb.action.USB_DEVICE_DETACHED") {
                usbSession?.close()
                usbSession = null
            }
        }
    }

    fun fmOpenApk(item: FileManagerRepo.FileItem) {
        // The timestamp in the name keeps copies made by separate calls from overwriting each
        // other.
        val cache = File(getApplication<Application>().cacheDir, "inspect_${System.currentTimeMillis()}.apk")
        viewModelScope.launch {
            // Clears the previous result first, so only the busy state shows while work runs.
            apkDetails = null; apkError = null; apkBusy = true
            // Any exception while copying is reduced to false, which leads to the fixed
            // copy-failure message.
            val copied = withContext(Dispatchers.IO) { runCatching { File(item.path).copyTo(cache, overwrite = true) }.isSuccess }
            if (!copied) { apkBusy = false; apkError = "复制 APK 失败"; return@launch }
            // An exception from inspect becomes a null details value paired with its message; if
            // that message is null, the generic parse-failure text is used.
            val (details, err) = withContext<Pair<ApkInspector.Details?, String?>>(Dispatchers.IO) {
                runCatching { ApkInspector.inspect(getApplication(), cache) to null }.getOrElse { null to it.message }
            }
            apkBusy = false
            // After this line exactly one of apkError or apkDetails is set.
            if (details == null) apkError = err ?: "解析 APK 失败" else apkDetails = details
        }
    }
    fun apkPreviewEntry(name: String) {
        val d = apkDetails ?: return
        // This read runs on the calling thread, not on Dispatchers.IO.
        val r = ApkInspector.readEntry(d.file, name)
        // Shows the entry text if there is one, otherwise the error, otherwise a fixed fallback.
        apkPreview = LogPayload(name, r.text ?: r.error ?: "无法预览")
    }
    fun apkInstallCurrent() {
        val d = apkDetails ?: return
        viewModelScope.launch {
            // The path is quoted so that spaces survive shell splitting; -r lets pm replace a
            // package that is already installed.
            val r = withContext(Dispatchers.IO) { RootShell.exec("pm install -r \"${d.file.absolutePath}\"") }
            // The Success match ignores case; on any other output the last 240 characters are
            // shown.
            snack = if (r.out.contains("Success", true)) "已安装 ${d.label}" else r.out.takeLast(240)
        }
    }
    fun dismissApkPreview() { apkPreview = null }
    fun apkClose() { apkDetails?.file?.delete(); apkDetails = null; apkError = null; apkBusy = false; apkPreview = null }

    fun searchModules(query: String) {
        // Ignores calls made while a search is in progress.
        if (moduleSearchBusy) return
        viewModelScope.launch {
            moduleSearchBusy = true
            moduleSearchError = null
            val result = withContext(Dispatchers.IO) { ModuleStoreRepo.search(query) }
            remoteModules = result.modules
            moduleSearchError = result.error
            moduleSearchBusy = false
        }
    }

    fun installRemoteModule(module: ModuleStoreRepo.RemoteModule) {
        // Also refuses to start while any other operation holds op, because op is a single shared
        // progress slot.
        if (moduleInstallBusy || op != null) return
        viewModelScope.launch {
            moduleInstallBusy = true
            op = Operation("下载模块", module.fullName, -1f)
            val downloaded = withContext(Dispatchers.IO) {
                ModuleStoreRepo.download(getApplication<Application>().cacheDir, module)
            }
            // Requires both ok and a non-null zip, which lets downloaded.zip be used as non-null
            // below.
            if (!downloaded.ok || downloaded.zip == null) {
                op = null
                moduleInstallBusy = false
                toolResult = LogPayload("下载失败", downloaded.message)
                return@launch
            }
            op = Operation("安装模块", module.name, -1f)
            val installed = withContext(Dispatchers.IO) { ModuleStoreRepo.installZip(downloaded.zip) }
            // The zip is deleted whatever the install result.
            downloaded.zip.delete()
            op = null
            moduleInstallBusy = false
            toolResult = LogPayload(
                if (installed.ok) "模块已安装" else "安装失败",
                installed.message.ifBlank { module.fullName },
            )
            // Reloads the module list after both success and failure.
            loadModules()
        }
    }

    fun dismissModuleSearchError() { moduleSearchError = null }

    fun fmCloseEditor() {
        fmEditorPath = null
        fmEditorText = ""
        fmEditorOriginal = ""
        fmEditorError = null
        fmEditorLoading = false
        fmEditorTruncated = false
    }

    /** Refreshes the device snapshot once a second while active. */
    fun startTicker() {
        // Calling again while the loop is running does nothing.
        if (tickerJob?.isActive == true) return
        tickerJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll happens one second after start.
                delay(1000L)
                val d = device
                // Polls only once a snapshot exists; a null poll result keeps the previous
                // snapshot.
                if (d != null) {
                    val next = withContext(Dispatchers.IO) { DeviceSnapshot.poll(getApplication(), d) }
                    if (next != null) device = next
                }
            }
        }
    }

    fun stopTicker() {
        tickerJob?.cancel()
        tickerJob = null
    }

    override fun onCleared() {
        stopTicker()
        usbSession?.close()
        if (usbReceiverRegistered) {
            // Errors from unregistering are swallowed so that cleanup still reaches
            // super.onCleared.
            runCatching { getApplication<Application>().unregisterReceiver(usbReceiver) }
        }
        super.onCleared()
    }

    private fun ensureUsbReceiver() {
        if (usbReceiverRegistered) return
        val filter = IntentFilter().apply {
            addAction("com.fentero.toolbox.USB_PERMISSION")
            addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
            addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
        }
        runCatching {
            // Exported so that system USB broadcasts can reach the receiver; the flag is set only
            // if this call does not throw.
            ContextCompat.registerReceiver(getApplication(), usbReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            usbReceiverRegistered = true
        }
    }
}
