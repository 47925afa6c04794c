/*
 * File-manager actions of the view model: rename, chmod, properties, a text editor, APK install
 * and archive extraction. Each action runs its work on Dispatchers.IO inside viewModelScope, then
 * updates observable fields such as snack, op and the editor fields back on the launching context.
 * Most actions finish by calling fmLoad so the listing shows the change.
 */
package com.fentero.toolbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.LogPayload
import com.fentero.toolbox.core.Operation
import java.io.File
import kotlin.io.deleteRecursively
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    @Suppress("DEPRECATION")
    fun fmRenameSelected(newName: String) {
        // Only the first selected entry is acted on, and an empty selection does nothing.
        val target = fmSelected.firstOrNull() ?: return
        if (newName.isBlank()) return
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { renameEntry(target, newName) }
            snack = r.message
            // The selection is cleared because the old path no longer names the renamed entry.
            fmSelected = emptySet()
            fmLoad()
        }
    }

    @Suppress("DEPRECATION")
    fun fmChmodSelected(mode: String) {
        val target = fmSelected.firstOrNull() ?: return
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { chmodEntry(target, mode) }
            snack = r.message
            // The selection is kept here, since chmod leaves the path unchanged.
            fmLoad()
        }
    }

    fun fmShowProperties(item: FileManagerRepo.FileItem) {
        toolResult = LogPayload("文件属性", FileManagerRepo.describe(item))
    }

    /* ---------- 查看/编辑文本 ---------- */

    fun fmOpenText(item: FileManagerRepo.FileItem) {
        // All editor fields are reset before loading, so text or an error from the previous file
        // never shows while the new one loads.
        fmEditorPath = item.path
        fmEditorLoading = true
        fmEditorError = null
        fmEditorTruncated = false
        fmEditorText = ""
        fmEditorOriginal = ""
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { readTextEntry(item) }
            fmEditorLoading = false
            if (r.error != null) {
                fmEditorError = r.error
            } else {
                fmEditorText = r.text.orEmpty()
                // The original copy is the baseline that fmSaveEditor moves forward after a
                // successful save.
                fmEditorOriginal = fmEditorText
                fmEditorTruncated = r.truncated
            }
        }
    }

    fun fmSaveEditor() {
        val path = fmEditorPath ?: return
        viewModelScope.launch {
            // The view model itself is passed, not the text, so the saver reads the current editor
            // state from it.
            val r = withContext(Dispatchers.IO) { saveEditorFile(path, this@MainViewModel) }
            snack = r.message
            // The baseline only moves on success, so after a failed save the text still differs
            // from it.
            if (r.ok) fmEditorOriginal = fmEditorText
        }
    }

    /* ---------- 安装 APK ---------- */

    fun fmInstallApk(item: FileManagerRepo.FileItem) {
        if (item.extension != "apk") return
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { installApk(item) }
            // Success is judged by a case-insensitive "Success" in the output. Otherwise the last
            // 240 chars are shown (a 1000-char output shows chars 760–999), and blank output falls
            // back to a fixed message.
            val ok = r.out.contains("Success", ignoreCase = true)
            snack = if (ok) "已安装 ${item.name}" else r.out.takeLast(240).ifBlank { "安装失败" }
            fmLoad()
        }
    }

    /* ---------- 解压 zip / tar ---------- */

    @Suppress("DEPRECATION")
    fun fmExtractSelected() {
        // Takes the first selected item in listing order.
        val item = fmItems.firstOrNull { (it.path in fmSelected) } ?: return
        // Captured before launch, so navigating away doesn't change where output is written.
        val parent = fmPath
        // "a.tar.gz" has extension gz, and "a.tar.md5" has extension md5.
        if (item.extension !in setOf("zip", "tar", "gz", "tgz", "md5")) {
            snack = "只支持 zip / tar / tar.gz / tgz / tar.md5"
            return
        }
        // A non-null op means another operation is running, so this one is refused.
        if (op != null) return
        viewModelScope.launch {
            // The timestamp keeps each run's cache names distinct.
            val stamp = System.currentTimeMillis()
            val src = File(getApplication<Application>().cacheDir, "fm_archive_$stamp.bin")
            val dest = File(getApplication<Application>().cacheDir, "fm_out_$stamp")
            op = Operation("解压 ${item.name}", "复制到缓存…", -1f)
            val copied = withContext(Dispatchers.IO) { copyEntryToCache(item, src) }
            if (!copied) {
                op = null
                // The partial copy is deleted so failed runs leave nothing in the cache.
                src.delete()
                snack = "复制文件失败"
                return@launch
            }
            op = Operation("解压 ${item.name}", "正在解压…", 0f)
            val r = withContext(Dispatchers.IO) { extractArchive(src, dest, this@MainViewModel) }
            if (!r.ok) {
                op = null
                src.delete()
                dest.deleteRecursively()
                snack = r.message
                return@launch
            }
            op = Operation("解压 ${item.name}", "写入当前目录…", -1f)
            val written = withContext(Dispatchers.IO) {
                // The folder base is the name minus its last extension, with other chars turned
                // into "_". For example, "my rom.tar.gz" becomes "my_rom.tar".
                copyOutToParent(this@MainViewModel, dest, parent, item.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9._-]"), "_"))
            }
            // Cache files are removed whether or not the write succeeded.
            src.delete()
            dest.deleteRecursively()
            op = null
            snack = if (written != null) "已解压到 ${item.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9._-]"), "_")}_unpack" else "写入当前目录失败"
            fmLoad()
        }
    }

}
