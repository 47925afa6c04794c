/*
 * Holds part of MainViewModel's Compose-observable state for file browsing and editing, APK
 * inspection, module search, USB fastboot sessions and archive creation. Each value is a
 * mutableStateOf delegate that only this class writes unless its setter says otherwise. The
 * actions here run disk work on Dispatchers.IO inside viewModelScope, then write results back to
 * state on the scope's own dispatcher. Cache clearing checks every busy flag before touching
 * files, and both clearing and path changes report their outcome through snack.
 */
package com.fentero.toolbox.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.ApkInspector
import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.LogPayload
import com.fentero.toolbox.core.ModuleStoreRepo
import com.fentero.toolbox.core.OutputStore
import com.fentero.toolbox.core.RootShell
import com.fentero.toolbox.core.UsbFastboot
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Backing state holders and property accessors of MainViewModel for file manager, APK,
// module store, USB fastboot and archive state, plus the cache refresh/clear actions,
// output path update and directory sizing.
// Members used here but declared elsewhere in the class:
//   val op: Operation?
//   var snack: String (private set)
//   val otaRunning: Boolean
//   var unpackFile: File? (private set)
//   var unpackParts: List<UnpackRepo.Part> (private set)
//   var unpackSelected: Set<String> (private set)
//   var unpackOutput: String? (internal set)
//   val unpackRunning: Boolean
//   var superFile: File? (private set)
//   var superInfo: SuperImage.Info? (private set)
//   var superSelected: Set<String> (private set)
//   val superBusy: Boolean
//   var superOutput: String? (private set)
//   var packImages: List<PackImage> (private set)
//   val packBusy: Boolean
//   var packOutput: String? (private set)
//   val bootBusy: Boolean
//   var sparseFile: File? (private set)
//   val sparseBusy: Boolean
//   var sparseOutput: String? (private set)
//   var flashImages: List<FlashableRepo.ImageItem> (private set)
//   val flashBusy: Boolean
//   var flashOutput: String? (private set)
//   var cacheSize: Long (private set)
//   var outputBase: String? (private set)
//   val archiveBusy: Boolean
//   var archiveOutput: String? (private set)
class MainViewModel(app: Application) : AndroidViewModel(app) {

    fun refreshCacheSize() {
        // Size is measured off the main thread; the assignment happens after withContext returns,
        // back on the scope's dispatcher.
        viewModelScope.launch { cacheSize = withContext(Dispatchers.IO) { calcCacheSize() } }
    }

    // Total size of a file, or of all files below a directory
    internal fun directorySize(dir: File?): Long {
        // A null or missing path counts as 0 rather than failing, so callers can pass optional
        // locations directly.
        if (dir == null || !dir.exists()) return 0L
        if (dir.isFile) return dir.length()
        // Recurses into each child, and a null from listFiles, such as for an unreadable
        // directory, yields 0. Example: a folder holding files of 10 and 20 bytes plus a subfolder
        // with one 5-byte file sums to 35.
        return dir.listFiles()?.sumOf { directorySize(it) } ?: 0L
    }

    // ── File manager ──
    var fmItems by mutableStateOf<List<FileManagerRepo.FileItem>>(emptyList()); private set
    var fmLoading by mutableStateOf(false); private set
    var fmError by mutableStateOf<String?>(null); private set
    var fmShowHidden by mutableStateOf(false); private set
    var fmSelected by mutableStateOf<Set<String>>(emptySet()); private set
    var fmClipboard by mutableStateOf<List<String>>(emptyList()); private set
    var fmClipCut by mutableStateOf(false); private set
    var fmEditorPath by mutableStateOf<String?>(null); private set
    /**
     * Has a public setter so the editor UI can write typed text directly, while fmEditorOriginal
     * beside it is set only by this class.
     */
    var fmEditorText by mutableStateOf("")
    var fmEditorOriginal by mutableStateOf<String?>(null); private set
    var fmEditorLoading by mutableStateOf(false); private set
    var fmEditorError by mutableStateOf<String?>(null); private set
    var fmEditorTruncated by mutableStateOf(false); private set

    // ── APK tool ──
    var apkDetails by mutableStateOf<ApkInspector.Details?>(null); private set
    var apkBusy by mutableStateOf(false); private set
    var apkError by mutableStateOf<String?>(null); private set
    var apkPreview by mutableStateOf<LogPayload?>(null); private set

    // ── Module store ──
    var remoteModules by mutableStateOf<List<ModuleStoreRepo.RemoteModule>>(emptyList()); private set
    var moduleSearchBusy by mutableStateOf(false); private set
    var moduleSearchError by mutableStateOf<String?>(null); private set
    var moduleInstallBusy by mutableStateOf(false); private set

    // ── USB fastboot ──
    var usbDevices by mutableStateOf<List<UsbFastboot.DeviceInfo>>(emptyList()); private set
    var usbConnectedName by mutableStateOf<String?>(null); private set
    var usbConnectedKey by mutableStateOf<String?>(null); private set
    var usbVars by mutableStateOf<List<Pair<String, String>>>(emptyList()); private set
    /**
     * The list is changed in place, and Compose observes additions and removals without the
     * property being reassigned.
     */
    var usbLog: SnapshotStateList<String> = mutableStateListOf()
    var usbImage by mutableStateOf<File?>(null); private set
    var usbImageName by mutableStateOf<String?>(null); private set
    /**
     * Target partition name, writable from the UI, starting as bootloader.
     */
    var usbPartition by mutableStateOf("bootloader")
    var usbBusy by mutableStateOf(false); private set
    /**
     * Unlike the other USB state, progress can be written from elsewhere in the module because its
     * setter is internal.
     */
    var usbProgress by mutableStateOf(0f); internal set
    var usbError by mutableStateOf<String?>(null); private set

    fun clearCache() {
        // Cache files are never deleted while op is set or any unpack, pack, boot, sparse, flash,
        // archive, OTA or super flag is true.
        if (op != null || unpackRunning || packBusy || bootBusy || sparseBusy || flashBusy || archiveBusy || otaRunning || superBusy) {
            // 有任务进行中时不清理
            snack = "有任务正在运行，完成后再清理"
            return
        }
        viewModelScope.launch {
            // Size is captured before deletion so the message reports how much was freed; for
            // example, 5 MB measured here is reported as 5 MB even though the cache is now
            // smaller.
            val v = withContext(Dispatchers.IO) { calcCacheSize() }
            withContext(Dispatchers.IO) { deleteCacheFiles() }
            // cacheSize is re-measured rather than assumed to be zero, so it reflects whatever
            // remains after deletion.
            cacheSize = withContext(Dispatchers.IO) { calcCacheSize() }
            // 重置前端状态
            unpackFile = null; unpackParts = emptyList(); unpackSelected = emptySet(); unpackOutput = null
            packImages = emptyList(); packOutput = null
            flashImages = emptyList(); flashOutput = null
            superFile = null; superInfo = null; superSelected = emptySet(); superOutput = null
            sparseFile = null; sparseOutput = null
            archiveFile = null; archiveOutput = null
            usbImage = null; usbImageName = ""
            // The inspected APK's file is deleted before its details are dropped, since afterwards
            // no reference to it remains here.
            apkDetails?.file?.delete(); apkDetails = null
            snack = "已清理 ${Fmt.bytes(v)} 缓存"
        }
    }

    fun updateOutputPath(path: String) {
        viewModelScope.launch {
            // 测试写入权限
            val w: RootShell.Result = withContext(Dispatchers.IO) {
                // The result text is checked rather than an exit status: the path is accepted only
                // when the output contains OK.
                runWriteTest(path)
            }
            if (!w.out.contains("OK")) {
                // Only the last 120 characters of output are shown, which keeps the message short;
                // shorter output is shown whole.
                snack = "无法写入该目录：${w.out.takeLast(120)}"
                return@launch
            }
            // 持久化到 OutputStore
            if (!OutputStore.set(getApplication<Application>(), path)) {
                snack = "路径无效，请选择内部存储或 SD 卡目录"
                return@launch
            }
            outputBase = path
            snack = "输出路径已更新"
        }
    }

    // ── 打包/压缩 ─────────────────────────────────────────────
    var archiveFile by mutableStateOf<File?>(null); private set
    var archiveName by mutableStateOf<String?>(null); private set
    var archiveType by mutableStateOf<String?>(null); private set

    /**
     * Lets other code post a message to snack, whose setter is private.
     */
    fun notify(message: String) { snack = message }
}
