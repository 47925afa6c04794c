/*
 * Drives the partition-unpack workflow for a Compose screen. selectUnpack copies the picked
 * document into the cache, checks free space, prepares the dumper tool and lists the partitions,
 * showing each phase through op. The user then edits unpackSelected, and startUnpack passes the
 * chosen parts to runUnpack. clearUnpack resets all unpack state and deletes the cached copy.
 * loadProfile separately copies values from a device profile into the pack settings.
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

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A snapshot list, so Compose observes changes to it; it is emptied whenever a new file is
     * selected or the unpack is cleared.
     */
    val unpackLog: SnapshotStateList<String> = mutableStateListOf()

    fun selectUnpack(uri: Uri, displayName: String) {
        if (this.op != null || unpackRunning) return
        viewModelScope.launch {
            // The old cached copy is deleted and all unpack state is reset before any check, so a
            // failed selection leaves no stale parts, output or error behind.
            unpackFile?.let { old -> withContext(Dispatchers.IO) { old.delete() } }
            unpackFile = null
            unpackParts = emptyList()
            unpackSelected = emptySet()
            unpackOutput = null
            unpackError = null
            unpackLog.clear()
            // For example, "firmware.ZIP" gives "zip". A name with no dot, or one whose suffix
            // holds only symbols, falls back to "bin".
            val ext = displayName.substringAfterLast('.', "bin").lowercase()
                .filter { it.isLetterOrDigit() }.take(5).ifBlank { "bin" }
            val dest = File(getApplication<Application>().cacheDir, "unpack_${System.currentTimeMillis()}.$ext")
            val total = withContext(Dispatchers.IO) { declaredSize(uri) }
            val free = withContext(Dispatchers.IO) { freeSpace() }
            // 需要完整复制一份再解包：payload 本体 ≈ 文件大小，另留 128MB 余量。
            if (total > 0 && free > 0 && free < total + (128 * 1024 * 1024)) {
                unpackError = "缓存空间不足：需要约 ${Fmt.bytes(total)}"
                return@launch
            }
            this@MainViewModel.op = Operation("准备拆包文件", "正在复制到应用缓存…", progress = 0f)
            if (!withContext(Dispatchers.IO) { copyUriTo(uri, dest) }) {
                // On a failed copy the partial file is removed and op is cleared, so the UI leaves
                // its busy state.
                dest.delete()
                this@MainViewModel.op = null
                unpackError = "读取文件失败"; return@launch
            }
            this@MainViewModel.op = Operation("准备拆包组件", "首次使用需要释放 payload-dumper-go…", progress = -1f)
            val toolReady = withContext(Dispatchers.IO) { prepareTool() }
            if (!toolReady) {
                this@MainViewModel.op = null
                dest.delete()
                unpackError = "拆包组件准备失败（需要 Root）"; return@launch
            }
            this@MainViewModel.op = Operation("读取分区", "正在解析 payload 清单…", progress = -1f)
            val result = withContext(Dispatchers.IO) { listParts(dest) }
            // unpackFile is kept even when listing reports an error, so clearUnpack or the next
            // selection still deletes the copy.
            this@MainViewModel.op = null
            unpackFile = dest
            unpackName = displayName
            unpackParts = result.parts
            if (result.error != null) {
                unpackError = result.error; return@launch
            }
            // 默认勾选清单中存在的常用分区。
            val defaults = listOf("boot", "init_boot", "vendor_boot", "dtbo", "vbmeta", "vbmeta_system", "recovery", "modem")
            // Only default names present in the manifest are preselected; for example, a manifest
            // without init_boot leaves that name out.
            unpackSelected = defaults.filter { d -> result.parts.any { it.name == d } }.toSet()
            snack = "已读取 ${result.parts.size} 个分区"
        }
    }

    fun toggleUnpackPart(name: String) {
        // Builds a new set instead of changing the current one.
        unpackSelected = if (unpackSelected.contains(name)) unpackSelected - name else unpackSelected + name
    }

    fun selectAllUnpackParts() { unpackSelected = unpackParts.map { it.name }.toSet() }
    fun clearUnpackSelection() { unpackSelected = emptySet() }

    fun startUnpack() {
        // Does nothing until selectUnpack has stored a copied file.
        val file = unpackFile ?: return
        if (unpackRunning) return
        if (unpackSelected.isEmpty()) { unpackError = "请至少选择一个分区"; return }
        val chosen = unpackParts.filter { it.name in unpackSelected }
        // 按清单中的 KiB 值估算输出体积。
        val approx = chosen.sumOf { it.sizeKb } * 1024L
        viewModelScope.launch { runUnpack(approx, chosen, file) }
    }

    fun cancelUnpack() {
        viewModelScope.launch {
            val c = withContext(Dispatchers.IO) { cancelRunning() }
            // The message returned by cancelRunning is shown as the snack, whether or not anything
            // was cancelled.
            snack = c.message
        }
    }

    fun clearUnpack() {
        // Refuses to run while an unpack is in progress, so the file in use is not deleted.
        if (unpackRunning) return
        val old = unpackFile
        unpackFile = null
        unpackName = ""
        unpackParts = emptyList()
        unpackSelected = emptySet()
        unpackProgress = 0f
        unpackStage = ""
        unpackOutput = null
        unpackError = null
        unpackLog.clear()
        // Fields are cleared at once, while the file itself is deleted later on the IO dispatcher.
        if (old != null) viewModelScope.launch { withContext(Dispatchers.IO) { old.delete() } }
    }

    fun loadProfile() {
        viewModelScope.launch {
            val p = withContext(Dispatchers.IO) { readDeviceProfile() }
            if (p != null) {
                deviceProfile = p
                // 仍是默认的 "main" 分组时才套用设备的分组。
                if (packGroup == "main") packGroup = p.groupName
                // Unlike the group, the VAB and A/B flags are always overwritten; a null profile
                // leaves everything unchanged.
                packVab = p.isVirtualAb
                packAb = p.isAb
            }
        }
    }

}
