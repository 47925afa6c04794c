/*
 * Holds the view-model actions for two screens: building a flash package from images the user
 * picks, and choosing an archive to compress or extract. Each picked Uri is copied into cacheDir
 * on the IO dispatcher, and progress goes into `op` on the main thread. `buildFlash` packs the
 * cached images into a zip in the cache, copies it to Download, then deletes the cache copy.
 * `publishFile` and `publishDir` are the shared exits into Download/FenteRoTool. The guards on
 * `op`, `flashBusy` and `archiveBusy` stop a second job from starting while one is running.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.FlashableRepo
import com.fentero.toolbox.core.Operation
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Members used below and declared elsewhere in this class:
//   var op: Operation?
//   private var snack: String?
//   var flashImages: List<FlashableRepo.ImageItem> (private set)
//   var flashBusy: Boolean (private set)
//   var flashProgress: Float
//   var flashStage: String
//   private var flashOutput: String?
//   private var flashError: String?
//   private var archiveFile: File?
//   private var archiveName: String
//   private var archiveType: String
//   val archiveBusy: Boolean
//   var archiveProgress: Float
//   var archiveStage: String
//   private var archiveOutput: String?
//   private var archiveError: String?
class MainViewModel(app: Application) : AndroidViewModel(app) {

    private companion object

    // ==================== 一键刷机包 ====================

    /** 接收用户选中的一批读入文件，抽取真实文件名作为目标分区名 */
    fun addFlashImages(uris: List<Uri>) {
        // Refuses to start while another operation or a build is running, so the cached list
        // cannot change during packing.
        if (op != null || flashBusy) return
        if (uris.isEmpty()) return
        viewModelScope.launch {
            flashError = null; flashOutput = null
            val added = ArrayList<FlashableRepo.ImageItem>()
            op = Operation("准备刷机包镜像", "0/${uris.size}", 0f)
            uris.forEachIndexed { index, uri ->
                val displayName = queryName(uri).ifBlank { "image_$index.img" }
                // Every character outside letters, digits, dot, underscore and dash becomes an
                // underscore, so "boot a.img" becomes "boot_a.img". This cleaned name is both the
                // list key and the input to `guessPartition`.
                val safeName = displayName.replace(Regex("[^A-Za-z0-9._-]"), "_")
                // The millisecond stamp plus the index keeps cache names distinct within one batch
                // and across batches.
                val dest = File(getApplication<Application>().cacheDir, "flash_${System.currentTimeMillis()}_$index.img")
                // 复制到 cache
                val ok = withContext(Dispatchers.IO) {
                    try {
                        // A statSize of zero or less, or no descriptor, leaves the size unknown,
                        // which switches progress to megabytes.
                        val size = getApplication<Application>().contentResolver
                            .openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
                        var copied = 0L
                        var last = -1
                        getApplication<Application>().contentResolver.openInputStream(uri)?.use { input ->
                            dest.outputStream().use { output ->
                                val buf = ByteArray(256 * 1024)
                                while (true) {
                                    // `read` returns -1 at end of stream, which ends the copy
                                    // loop.
                                    val n = input.read(buf); if (n < 0) break
                                    output.write(buf, 0, n); copied += n
                                    // With a known size of 10 MiB, 2.5 MiB copied gives 25. With
                                    // an unknown size, 3,145,728 bytes copied gives 3, the whole
                                    // megabytes so far.
                                    val pct = if (size > 0) ((copied * 100) / size).toInt() else ((copied / (1 shl 20))).toInt()
                                    // The main thread is called only when the shown value changes,
                                    // not once per 256 KiB chunk.
                                    if (pct != last) {
                                        last = pct
                                        withContext(Dispatchers.Main) {
                                            op = Operation("准备刷机包镜像", "${index + 1}/${uris.size}  ${safeName}  $pct%", 0f)
                                        }
                                    }
                                }
                            }
                        } ?: throw IllegalStateException("无法打开：$safeName")
                        true
                    } catch (e: Throwable) { dest.delete(); false }
                }
                // A failed file is skipped and the remaining Uris are still processed.
                if (!ok) { dest.delete(); return@forEachIndexed }
                added += FlashableRepo.ImageItem(safeName, FlashableRepo.guessPartition(safeName), dest)
            }
            // The progress overlay is cleared only after every Uri has been tried.
            op = null
            if (added.isEmpty()) { flashError = "没有成功读取镜像" }
            else { flashImages = flashImages + added; snack = "已加入 ${added.size} 个镜像" }
        }
    }

    /** 从列表移除一个镜像并删除其缓存文件 */
    fun removeFlashImage(fileName: String) {
        // Only the first item with this name is removed, even if several share it.
        val item = flashImages.find { it.fileName == fileName } ?: return
        flashImages = flashImages - item
        viewModelScope.launch { withContext(Dispatchers.IO) { item.file.delete() } }
    }

    /** 清空列表并删除所有已读取的缓存文件 */
    fun clearFlash() {
        if (flashBusy) return
        // The old list is captured before the reset so its cache files can still be deleted in the
        // background.
        val removed = flashImages
        flashImages = emptyList(); flashOutput = null; flashError = null; flashProgress = 0f; flashStage = ""
        viewModelScope.launch { withContext(Dispatchers.IO) { removed.forEach { it.file.delete() } } }
    }

    /** 打包并写入 Download，分打包与复制两段进度。 */
    fun buildFlash() {
        if (flashBusy) return
        if (flashImages.isEmpty()) { flashError = "请先添加镜像"; return }
        // Locale.US keeps the timestamp in ASCII digits, so the file name is predictable.
        val stamp = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(java.util.Date())
        val zipOut = File(getApplication<Application>().cacheDir, "flashable_$stamp.zip")
        viewModelScope.launch {
            flashBusy = true; flashProgress = 0f; flashStage = "正在打包…"
            flashError = null; flashOutput = null
            val outcome = withContext(Dispatchers.IO) { buildFlashOutcome(zipOut) }
            // On a packing failure the busy flag is cleared and the partial zip is removed before
            // returning.
            if (!outcome.ok) { flashBusy = false; flashError = outcome.message; zipOut.delete(); return@launch }
            flashStage = "复制到 Download…"
            val published = withContext(Dispatchers.IO) { publishFlash(zipOut, stamp) }
            // The cache zip is deleted whether or not publishing succeeded, because Download holds
            // the only kept copy.
            zipOut.delete()
            flashBusy = false
            if (published == null) flashError = "写入 Download 失败"
            else { flashProgress = 1f; flashStage = "刷机包已生成"; flashOutput = published }
        }
    }

    /** 把单个文件发布到 Download/FenteRoTool/<dir>/<name>，失败返回 null。 */
    internal suspend fun publishFile(src: File, dir: String, name: String): String? = withContext(Dispatchers.IO) {
        try {
            val outDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "FenteRoTool/$dir"
            )
            // A missing directory that cannot be created yields null instead of an exception.
            if (!outDir.exists() && !outDir.mkdirs()) return@withContext null
            // Overwrites any file of the same name and returns the path of the copy, not of `src`.
            src.copyTo(File(outDir, name), overwrite = true).absolutePath
        } catch (e: Throwable) { null }
    }

    /** 把整个目录（含子目录）发布到 Download/FenteRoTool/<destDir>/…，保持结构。 */
    internal suspend fun publishDir(srcDir: File, destDir: String): String? = withContext(Dispatchers.IO) {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "FenteRoTool/$destDir"
        )
        // An existing directory is merged into, and files with matching paths are overwritten.
        if (dir.exists() || dir.mkdirs()) {
            try { srcDir.copyRecursively(dir, overwrite = true); dir.absolutePath } catch (e: Throwable) { null }
        } else null
    }

    /**
     * Takes the display name from the provider when a row and column exist, otherwise the Uri's
     * last path segment. Any exception, or a Uri with neither, gives "image.img".
     */
    private fun queryName(uri: Uri): String = try {
        getApplication<Application>().contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { c.getString(it) } else null
        } ?: uri.lastPathSegment ?: "image.img"
    } catch (e: Throwable) { "image.img" }

    // ==================== 压缩 / 解压 ====================

    /** 复制用户选中的文件到 cache，并检测类型。 */
    fun selectArchive(uri: Uri, displayName: String) {
        // A new archive is ignored while a job runs, so `archiveFile` is never swapped
        // mid-operation.
        if (op != null || archiveBusy) return
        viewModelScope.launch {
            val dest = File(getApplication<Application>().cacheDir, "archive_${System.currentTimeMillis()}.bin")
            op = Operation("准备压缩包", "正在复制…", 0f)
            val ok = withContext(Dispatchers.IO) {
                copyArchive(uri, dest)
            }
            op = null
            // On a failed copy the earlier selection stays in place and only an error is shown.
            if (!ok) { dest.delete(); archiveError = "读取文件失败"; return@launch }
            // When `archiveTypeOf` returns null, the type is set to the unsupported label, but the
            // file stays selected.
            archiveFile = dest; archiveName = displayName; archiveType = withContext(Dispatchers.IO) { archiveTypeOf(dest) } ?: "不支持"
            archiveOutput = null; archiveError = null; archiveProgress = 0f; archiveStage = ""
        }
    }

}
