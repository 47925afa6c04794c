/*
 * Runs three image tools (super packing, boot unpack/repack and sparse/raw conversion), each with
 * its own busy flag, error, stage and output state for the Compose UI to observe. Each action
 * returns early while its busy flag is set, resets state, runs the blocking work on Dispatchers.IO
 * inside viewModelScope, then writes the result back. Boot and sparse selection first copy the
 * picked Uri into a timestamped cacheDir file while the shared op is set. repackBoot needs a
 * successful selectBoot first, and convertSparse needs selectSparse first.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.Paths
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Snapshot state list, so the UI recomposes when it changes; it is emptied whenever a pack or
     * clear starts.
     */
    val packLog = mutableStateListOf<String>()

    fun clearPack() {
        if (packBusy) return
        // The list is captured and then emptied before launching, so the UI clears at once while
        // runClearPack works on the old images.
        val images = packImages
        packImages = emptyList()
        packOutput = null; packError = null; packProgress = 0f; packStage = ""; packLog.clear()
        viewModelScope.launch { runClearPack(images) }
    }

    fun packSuper() {
        if (packBusy) return
        if (packImages.isEmpty()) { packError = "请先添加分区镜像"; return }
        val group = packGroup.ifBlank { "main" }
        // Locale.US keeps the stamp in ASCII digits on every device; two packs started in the same
        // second share one work directory.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val workDir = "${Paths.BASE}/workshop/pack_$stamp"
        viewModelScope.launch {
            // viewModelScope runs on Main.immediate, so when called from the main thread packBusy
            // is set before packSuper returns.
            packBusy = true; packProgress = 0f; packStage = "正在调用 lpmake…"
            packOutput = null; packError = null; packLog.clear()
            val r = withContext(Dispatchers.IO) { runPackSuper(workDir, group) }
            packBusy = false
            // A failure sets only packError, and progress stays where it was.
            if (r.ok) { packProgress = 1f; packStage = r.message; packOutput = r.output }
            else packError = r.message
        }
    }

    // ===== boot 镜像 =====
    fun selectBoot(uri: Uri, displayName: String) {
        // While op is set, another copy is in progress, so a second pick is ignored.
        if (op != null || bootBusy) return
        viewModelScope.launch {
            val staging = File(getApplication<Application>().cacheDir, "boot_${System.currentTimeMillis()}.img")
            op = Operation("准备 boot 镜像", "正在复制…", 0f)
            val okCopy = withContext(Dispatchers.IO) { copyBootImage(uri, staging) }
            op = null
            // A failed copy stops here, leaving the previous boot results untouched.
            if (!okCopy) { staging.delete(); bootError = "读取镜像失败"; return@launch }
            bootError = null; bootOutput = null; bootLog.clear()
            bootBusy = true; bootMessage = "正在解包…"
            // Each character outside letters, digits, '.', '_' and '-' becomes '_', so "my boot
            // (1).img" becomes "my_boot__1_.img".
            val safe = displayName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "boot.img" }
            val r = withContext(Dispatchers.IO) { unpackBootImage(staging, displayName) }
            bootBusy = false
            if (r.ok) { bootWorkDir = r.workDir; bootImageName = safe; bootFiles = r.files; bootMessage = r.message }
            else { bootError = r.message; bootFiles = emptyList() }
            // Staging is removed on both outcomes; the unpacked files live under r.workDir.
            staging.delete()
        }
    }

    fun repackBoot() {
        val dir = bootWorkDir ?: return
        if (bootBusy) return
        viewModelScope.launch {
            bootBusy = true; bootError = null; bootMessage = "正在重新打包…"
            val r = withContext(Dispatchers.IO) { repackBootWork(dir) }
            bootBusy = false
            bootMessage = r.message
            // The file list is refreshed even when repacking fails.
            bootFiles = r.files   // 同步工作目录的最新文件列表
            if (r.ok) bootOutput = r.output else bootError = r.message
        }
    }

    // ===== 稀疏镜像 =====
    fun selectSparse(uri: Uri, displayName: String) {
        if (op != null || sparseBusy) return
        viewModelScope.launch {
            val staging = File(getApplication<Application>().cacheDir, "sparse_${System.currentTimeMillis()}.img")
            op = Operation("准备镜像", "正在复制…", 0f)
            val okCopy = withContext(Dispatchers.IO) { copySparseImage(uri, staging) }
            op = null
            if (!okCopy) { staging.delete(); sparseError = "读取镜像失败"; return@launch }
            // The staged copy is kept as the source for later conversions.
            sparseFile = staging
            sparseFileName = displayName
            sparseIsSparse = withContext(Dispatchers.IO) { probeSparse(staging) }
            sparseOutput = null; sparseError = null; sparseProgress = 0f; sparseStage = ""
        }
    }

    fun convertSparse(toRaw: Boolean) {
        val src = sparseFile ?: return
        if (sparseBusy) return
        viewModelScope.launch {
            sparseBusy = true; sparseProgress = 0f
            sparseStage = if (toRaw) "稀疏 → RAW…" else "RAW → 稀疏…"
            sparseError = null; sparseOutput = null
            // A temporary output that is deleted after publishing, whether or not publishing
            // succeeds.
            val out = File(getApplication<Application>().cacheDir, "converted_${System.currentTimeMillis()}.img")
            val okConvert = withContext(Dispatchers.IO) { convertImage(toRaw, src, out) }
            if (!okConvert) { sparseBusy = false; sparseError = "转换失败"; out.delete(); return@launch }
            sparseStage = "复制到 Download…"
            // "system.img" gives "system", and a name with no dot is kept whole; ".img" leaves
            // nothing, so the name falls back to "image".
            val base = sparseFileName.substringBeforeLast('.').ifBlank { "image" }
            val tag = if (toRaw) "raw" else "sparse"
            val dest = withContext(Dispatchers.IO) { publishImage(out, base, tag) }
            out.delete()
            sparseBusy = false
            // A null destination from publishImage counts as a failed write.
            if (dest != null) { sparseProgress = 1f; sparseStage = "完成"; sparseOutput = dest }
            else sparseError = "写入 Download 失败"
        }
    }

}
