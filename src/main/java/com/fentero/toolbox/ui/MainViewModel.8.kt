/*
 * Manages the OTA screen's state: a picked package is checked for cache space, copied into app
 * cache, parsed, then staged, and only a ready package with a known status can be installed. Every
 * step runs in viewModelScope, with file and updater work moved to Dispatchers.IO. The op and
 * otaRunning flags keep selection and installation from overlapping. Progress, stage text, errors,
 * snack messages and the log list are all held here for the UI, and the status is reloaded after
 * each install or reset.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.Operation
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Snapshot list, so Compose redraws when lines are added; it is cleared on each new selection,
     * each run and each clear.
     */
    val otaLog: SnapshotStateList<String> = mutableStateListOf()

    fun selectOta(uri: Uri, displayName: String) {
        // Refuses a new selection while another operation or an install is in progress.
        if (op != null || otaRunning) return
        viewModelScope.launch {
            otaPackage = null
            otaError = null
            otaDone = false
            otaLog.clear()
            // The timestamp keeps each copy from overwriting an earlier one in the cache.
            val dest = File(getApplication<Application>().cacheDir, "ota_${System.currentTimeMillis()}.zip")

            // 缓存空间检查：留 256 MB 余量
            val declared = withContext(Dispatchers.IO) { declaredSize(uri) }
            val free = withContext(Dispatchers.IO) { freeSpace() }
            // Skipped when either size is unknown (zero or negative); e.g. a declared 1 GB needs
            // 1.25 GB free, so 1.2 GB free is rejected.
            if (declared > 0 && free > 0 && free < declared + 256L * 1024 * 1024) {
                otaError = "缓存空间不足：需要约 ${Fmt.bytes(declared)}，可用 ${Fmt.bytes(free)}"
                return@launch
            }

            op = Operation("准备 OTA 包", "正在复制到应用缓存…", 0f)
            val ok = withContext(Dispatchers.IO) { copyOta(uri, dest) }
            if (!ok) {
                // Removes a partial copy so a failed read leaves nothing in the cache.
                dest.delete()
                op = null
                otaError = "读取 OTA 文件失败"
                return@launch
            }
            op = Operation("解析 OTA 包", "正在读取 payload 元数据…", -1f)
            val result = withContext(Dispatchers.IO) { inspectOta(dest, displayName) }
            op = null
            val info = result.info
            if (info == null) {
                dest.delete()
                otaError = result.error ?: "解析 OTA 包失败"
                return@launch
            }
            // 将包准备到 staging 目录
            otaPackage?.path?.let { oldPath ->
                withContext(Dispatchers.IO) { prepareOta(oldPath) }
            }
            val stagedPath = withContext(Dispatchers.IO) { stageOta(dest) }
            if (stagedPath != null) {
                dest.delete() // 已有 staging 副本，缓存中的文件不再需要
            }
            // When staging returns null, the cache copy is kept and info is used unchanged.
            otaPackage = if (stagedPath != null) info.copy(path = stagedPath) else info
            snack = "OTA 包已就绪：${Fmt.bytes(info.payloadSize)} payload"
        }
    }

    fun startOta() {
        val pkg = otaPackage ?: return
        val st = otaStatus ?: return
        // Needs a parsed package, a loaded status and no install already running.
        if (otaRunning) return

        // 前置检查：update_engine_client 可用性
        val updater = st.updater ?: run {
            otaError = "未找到 update_engine_client，当前设备不支持本地 OTA"
            return
        }

        // 前置检查：电量（未知时为负值，跳过）
        if (st.battery in 0..19) {
            otaError = "电量低于 20%，请充电后再升级"
            return
        }

        // 前置检查：剩余空间（至少 512 MB）
        if (st.freeBytes in 1..(512L * 1024 * 1024 - 1)) {
            otaError = "系统分区剩余空间不足 512 MB"
            return
        }
        // 估算 payload 大小与可用空间对比
        val needed = pkg.payloadSize
        // For a 2 GB payload, at least 3 GB must be free; an unknown size or free space skips this
        // check.
        if (needed > 0 && st.freeBytes > 0 && st.freeBytes < needed + 1024L * 1024 * 1024) {
            otaError = "剩余空间不足以写入 payload（约需 ${Fmt.bytes(needed)}）"
            return
        }

        viewModelScope.launch {
            otaRunning = true
            otaDone = false
            otaError = null
            otaProgress = 0f
            otaStage = "正在启动 update_engine…"
            otaLog.clear()
            val result = withContext(Dispatchers.IO) {
                runOta(pkg, updater)
            }
            // Cleared on both success and failure, and the status is then reloaded.
            otaRunning = false
            if (result.ok) {
                otaDone = true
                otaProgress = 1f
                otaStage = result.message
            } else {
                otaError = result.message
            }
            loadOtaStatus()
        }
    }

    fun cancelOta() {
        val st = otaStatus ?: return
        val updater = st.updater ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { cancelUpdate(updater) }
            // Falls back to a fixed message when the updater returns blank text.
            snack = result.message.ifBlank { "已取消" }
        }
    }

    fun resetOtaStatus() {
        val st = otaStatus ?: return
        val updater = st.updater ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { resetUpdate(updater) }
            snack = result.message.ifBlank { "已重置" }
            loadOtaStatus()
        }
    }

    fun clearOtaPackage() {
        if (otaRunning) return
        val oldPath = otaPackage?.path
        otaPackage = null
        otaDone = false
        otaError = null
        otaProgress = 0f
        otaStage = ""
        otaLog.clear()
        // 删除 staging 文件
        if (oldPath != null) {
            // The path is captured before otaPackage is nulled, so the staged file can still be
            // found and deleted.
            viewModelScope.launch { clearStaged(oldPath) }
        }
    }
}
