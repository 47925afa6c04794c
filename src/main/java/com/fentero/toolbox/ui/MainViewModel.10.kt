/*
 * Holds the screen state for two workflows: pulling partitions out of a super image and gathering
 * images to pack. Choosing a super image copies the Uri content into the app cache and parses its
 * partition table. Only then are the file, info and preselected names published; on failure the
 * copy is deleted and an error is set. Extraction writes the chosen partitions into a per-run
 * cache folder, copies them to Download, and removes that folder on every path. File work runs on
 * Dispatchers.IO, while state changes happen in viewModelScope coroutines.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.FlashableRepo
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.SuperImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // state
    val superLog: SnapshotStateList<String> = mutableStateListOf()

    // ---------------- super ----------------

    fun selectSuper(uri: Uri, displayName: String) {
        // Does nothing while op is set or an extraction runs, so the cached file cannot be swapped
        // out from under active work.
        if (op != null || superBusy) return
        viewModelScope.launch {
            // The old file goes to releaseSuperFile first, because superFile is set to null on the
            // next line and the reference would otherwise be lost.
            superFile?.let { withContext(Dispatchers.IO) { releaseSuperFile(it) } }
            superFile = null; superInfo = null; superSelected = emptySet()
            superOutput = null; superError = null; superLog.clear()
            val f = File(getApplication<Application>().cacheDir, "super_${System.currentTimeMillis()}.img")
            op = Operation("准备 super.img", "正在复制到应用缓存…", 0f)
            val copied = withContext(Dispatchers.IO) { copySuperFromUri(uri, f) }
            if (!copied) {
                f.delete(); op = null; superError = "读取文件失败"; return@launch
            }
            op = Operation("解析 super.img", "正在读取逻辑分区表…", -1f)
            // runCatching turns a parse exception into a Result, so op is cleared on both paths.
            // The exception's message, when present, becomes superError.
            val info = withContext(Dispatchers.IO) { runCatching { readSuperInfo(f) } }
            op = null
            val loaded = info.getOrNull()
            if (loaded == null) {
                f.delete()
                superError = info.exceptionOrNull()?.message ?: "解析 super.img 失败"
                return@launch
            }
            // State is published only after a successful parse, so a failed load leaves superFile
            // null and extractSuper returns early.
            superFile = f
            superFileName = displayName
            superInfo = loaded
            // Preselect the boot-related partitions; fall back to all partitions if none exist
            val boot = setOf("boot", "init_boot", "dtbo", "vbmeta", "recovery", "vendor_boot")
                .filter { b -> loaded.parts.any { it.name == b } }
                .toSet()
            // If the parts are system, vendor, boot and vbmeta, the selection is {boot, vbmeta}.
            // If only system and vendor exist, both are selected.
            superSelected = if (boot.isNotEmpty()) boot else loaded.parts.map { it.name }.toSet()
        }
    }

    fun toggleSuperPart(name: String) {
        superSelected = if (name in superSelected) superSelected - name else superSelected + name
    }

    fun selectAllSuperParts() {
        // When no info is loaded, the selection becomes an empty set.
        superSelected = superInfo?.parts?.map { it.name }?.toSet() ?: emptySet()
    }

    fun clearSuperSelection() { superSelected = emptySet() }

    fun clearSuper() {
        // Refused during extraction, since the cached file may still be in use.
        if (superBusy) return
        val f = superFile
        superFile = null; superFileName = ""; superInfo = null; superSelected = emptySet()
        superProgress = 0f; superStage = ""; superOutput = null; superError = null
        superLog.clear()
        // The file is captured before the fields are reset, and its cleanup runs in the background
        // after the state is already cleared.
        if (f != null) viewModelScope.launch { withContext(Dispatchers.IO) { clearSuperCache(f) } }
    }

    fun extractSuper() {
        val f = superFile ?: return
        if (superBusy) return
        if (superSelected.isEmpty()) { superError = "请至少选择一个分区"; return }
        viewModelScope.launch {
            superBusy = true; superProgress = 0f; superStage = "正在拆解…"
            superOutput = null; superError = null; superLog.clear()
            // Locale.US keeps the digits ASCII, and the same stamp names both the cache folder and
            // the Download copy.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val outDir = File(getApplication<Application>().cacheDir, "super_out_$ts")
            val result = withContext(Dispatchers.IO) { extractSuperParts(f, outDir) }
            if (!result.ok) {
                superBusy = false; superError = result.message
                // A failed run removes any partial output before reporting result.message.
                outDir.deleteRecursively()
                return@launch
            }
            superStage = "复制到 Download…"
            val publicPath = withContext(Dispatchers.IO) { copyPartsToDownload(outDir, ts) }
            // The working folder is deleted whether or not the copy succeeded, so only the
            // Download copy remains.
            outDir.deleteRecursively()
            superBusy = false
            if (publicPath == null) { superError = "写入 Download 失败" }
            else { superProgress = 1f; superStage = "已拆出 ${superSelected.size} 个分区"; superOutput = publicPath }
        }
    }

    // ---------------- pack ----------------

    fun addPackImages(uris: List<Uri>) {
        if (op != null || packBusy || uris.isEmpty()) return
        viewModelScope.launch {
            packError = null; packOutput = null
            val added = mutableListOf<PackImage>()
            op = Operation("准备镜像", "0/${uris.size}", 0f)
            uris.forEachIndexed { idx, uri ->
                val named = queryName(uri).ifBlank { "image_$idx.img" }
                val f = File(getApplication<Application>().cacheDir, "pack_${System.currentTimeMillis()}_$idx.img")
                val ok = withContext(Dispatchers.IO) { copyPackImage(uri, f, idx, uris, named) }
                if (ok) {
                    // Sparse images are converted to raw before being packed
                    val raw = if (SuperImage.isSparse(f)) {
                        val r = File(getApplication<Application>().cacheDir, "pack_raw_${System.currentTimeMillis()}_$idx.img")
                        if (SuperImage.sparseToRaw(f, r)) { f.delete(); r } else f
                    } else f
                    // The partition is guessed from the display name, not from the converted
                    // file's name.
                    added += PackImage(FlashableRepo.guessPartition(named), raw)
                } else f.delete()
            }
            op = null
            // Failed copies were already deleted, so an error appears only when no image
            // succeeded.
            if (added.isEmpty()) { packError = "没有成功读取镜像" } else {
                packImages = packImages + added
                snack = "已加入 ${added.size} 个镜像"
            }
        }
    }

    fun removePackImage(name: String) {
        // Only the first image with a matching name is removed, and its cache file is deleted
        // afterward off the main thread.
        val img = packImages.find { it.name == name } ?: return
        packImages = packImages - img
        viewModelScope.launch { withContext(Dispatchers.IO) { img.file.delete() } }
    }

}
