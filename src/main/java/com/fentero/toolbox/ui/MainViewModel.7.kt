/*
 * Collects the device actions the UI triggers. Each method runs its slow work on Dispatchers.IO
 * inside viewModelScope, then reports back through op, setSnack, setToolResult or setOtaStatus. op
 * works as a busy flag: loadLog and runScript return at once while it is non-null, and they hold
 * an Operation in it while working. They clear it before posting their result. exportDeviceInfo
 * builds its text from device and partitions before writing in the background, while share hands
 * text straight to the system chooser.
 */
package com.fentero.toolbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.LogPayload
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.OtaRepo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Actions that change system properties, load logs, run scripts, export a device report,
// share text and load the OTA status.
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Returns whatever tool returns for this label and a block that calls PropOps.set(key, value).
     */
    fun setProperty(key: String, value: String) = tool("修改系统属性") {
        PropOps.set(key, value)
    }

    /** Load the OTA update status in the background. */
    fun loadOtaStatus() {
        viewModelScope.launch {
            // Only the fetch runs on IO, and setOtaStatus receives its result back on
            // viewModelScope's main dispatcher.
            setOtaStatus(withContext(Dispatchers.IO) { OtaRepo.fetchStatus() })
        }
    }

    /** Read kernel log (dmesg) or android log (logcat) and show it in a tool dialog. */
    fun loadLog(kind: String) {
        // A request made while another operation is in progress is dropped, not queued.
        if (op != null) return
        viewModelScope.launch {
            // Any kind other than "logcat" is treated as the kernel log, for both this busy title
            // and the result title below.
            op = Operation(
                if (kind == "logcat") "读取 Logcat" else "读取内核日志",
                "请稍候…",
                -1f,
            )
            val text = withContext(Dispatchers.IO) { com.fentero.toolbox.core.LogReader.load(kind) }
            // The busy state ends before the dialog appears, and a blank log is replaced by a
            // fixed message instead of an empty dialog.
            op = null
            val title = if (kind == "logcat") "Logcat" else "dmesg"
            setToolResult(LogPayload(title, text.ifBlank { "没有读取到日志" }))
        }
    }

    /** Run a user-picked shell script and show its output. */
    fun runScript(uri: android.net.Uri) {
        if (op != null) return
        viewModelScope.launch {
            op = Operation("执行脚本", "正在准备…", -1f)
            // The current time in milliseconds keeps names of repeated runs distinct in the cache
            // directory.
            val tmp = java.io.File(getApplication<Application>().cacheDir, "script_${System.currentTimeMillis()}.sh")
            val size = withContext(Dispatchers.IO) {
                try {
                    // If openInputStream returns null, nothing is written, and tmp.length()
                    // reports 0 for the missing file. Any exception yields -1.
                    getApplication<Application>().contentResolver.openInputStream(uri)
                        ?.use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
                    tmp.length()
                } catch (_: Exception) {
                    -1L
                }
            }
            // Both 0 (empty or unopened) and -1 (error) land here, so the temp file is removed and
            // the busy state cleared before the snack.
            if (size <= 0L) {
                tmp.delete()
                op = null
                setSnack("无法读取脚本")
                return@launch
            }
            op = Operation("执行脚本", tmp.name, -1f)
            val res = withContext(Dispatchers.IO) { com.fentero.toolbox.core.LogReader.runScript(tmp) }
            // tmp is deleted whatever the script's result, and only res.message is shown.
            tmp.delete()
            op = null
            setToolResult(LogPayload("脚本输出", res.message))
        }
    }

    /** Export a human-readable device/partition report. */
    fun exportDeviceInfo() {
        // Nothing happens without device data, and the report captures device and partitions as
        // they are at call time.
        val dev = device ?: return
        val parts = partitions
        val sb = StringBuilder()
        sb.appendLine("大肥鱼工具箱 设备报告")
        sb.appendLine("生成时间: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
        sb.appendLine("品牌型号: ${dev.brand} ${dev.model}")
        sb.appendLine("设备代号: ${dev.device}")
        sb.appendLine("Android: ${dev.android} (API ${dev.sdk})")
        sb.appendLine("ABI: ${dev.abi}")
        sb.appendLine("内核: ${dev.kernel}")
        sb.appendLine("安全补丁: ${dev.securityPatch}")
        sb.appendLine("Root: ${dev.root.label} (${dev.root.type})")
        sb.appendLine("SELinux: ${dev.selinux}")
        sb.appendLine("槽位: ${dev.slot}")
        sb.appendLine("验证启动: ${dev.verifiedBoot}")
        sb.appendLine("加密: ${dev.crypto}")
        sb.appendLine("存储: ${Fmt.bytes(dev.storageUsed)} / ${Fmt.bytes(dev.storageTotal)}")
        // Used RAM is derived, so ramTotal 8 GB with ramAvailable 3 GB prints 5 GB / 8 GB as
        // Fmt.bytes renders them.
        sb.appendLine("内存: ${Fmt.bytes(dev.ramTotal - dev.ramAvailable)} / ${Fmt.bytes(dev.ramTotal)}")
        sb.appendLine("电池: ${dev.battery}% ${if (dev.charging) "(充电中)" else ""} ${dev.batteryTemp}°C")
        sb.appendLine("运行时长: ${Fmt.uptime(dev.uptimeMs)}")
        sb.appendLine("分区数量: ${parts.size}")
        sb.appendLine("")
        sb.appendLine("分区列表:")
        for (p in parts) {
            // Each partition gives one tab-separated line of name, formatted size and path.
            sb.appendLine("${p.name}\t${Fmt.bytes(p.size)}\t${p.path}")
        }
        val content = sb.toString()
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { FileExporter.exportText("device_report.txt", content) }
            // A failure message is cut to its first 160 characters.
            setSnack(if (r.ok) "已导出：${r.path}" else r.message.take(160))
        }
    }

    /** Share text via Android share sheet (text/plain). */
    fun share(title: String, content: String) {
        val intent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(android.content.Intent.EXTRA_SUBJECT, title)
            // The shared text is capped at 120000 characters.
            putExtra(android.content.Intent.EXTRA_TEXT, content.take(120_000))
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the Application
        // context rather than an Activity.
        val chooser = android.content.Intent.createChooser(intent, title).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        getApplication<Application>().startActivity(chooser)
    }

    /**
     * Passing null clears the current tool result.
     */
    fun dismissToolResult() { setToolResult(null) }
}
