/*
 * Holds the whole UI state of the toolbox as Compose snapshot state, grouped by screen: device
 * info, OTA, partition unpacking, super merging, image packing, boot, sparse conversion, fastboot
 * flashing, file manager, APK details, module centre, USB fastboot and archives. Every property is
 * written only from inside the class and read by composables, which recompose when a value
 * changes. USB plug, unplug and permission broadcasts arrive through one receiver. That receiver
 * feeds a permitted device into the connect path and refreshes the device list otherwise.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.ApkInspector
import com.fentero.toolbox.core.AppEntry
import com.fentero.toolbox.core.AppRepo
import com.fentero.toolbox.core.ArchiveRepo
import com.fentero.toolbox.core.BackupFile
import com.fentero.toolbox.core.DeviceProfile
import com.fentero.toolbox.core.DeviceSnapshot
import com.fentero.toolbox.core.FileManagerRepo
import com.fentero.toolbox.core.FlashableRepo
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.LogPayload
import com.fentero.toolbox.core.ModuleInfo
import com.fentero.toolbox.core.ModuleStoreRepo
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.OtaRepo
import com.fentero.toolbox.core.OutputStore
import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.PartitionMeta
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.core.RootInfo
import com.fentero.toolbox.core.RootShell
import com.fentero.toolbox.core.ShellOutcome
import com.fentero.toolbox.core.SuperImage
import com.fentero.toolbox.core.TermLine
import com.fentero.toolbox.core.UnpackRepo
import com.fentero.toolbox.core.UsbFastboot
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Extends AndroidViewModel, so the instance outlives configuration changes and receives the
 * Application, not an Activity, as its context.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built from the Application, so holding the repository for the view model's lifetime does not
     * keep a destroyed Activity alive.
     */
    val appRepo = AppRepo(application)
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, where Compose
     * state writes are expected.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Null whenever no ticker coroutine is held.
     */
    private var tickerJob: Job? = null

    // ---- 设备 ----
    var device by mutableStateOf<DeviceSnapshot?>(null); private set
    var root by mutableStateOf<RootInfo?>(null); private set
    var partitions by mutableStateOf<List<Partition>>(emptyList()); private set
    /**
     * The loading flags start false and stay separate from the lists, so an empty list can mean
     * either not loaded or genuinely empty.
     */
    var partitionsLoading by mutableStateOf(false); private set
    var backups by mutableStateOf<List<BackupFile>>(emptyList()); private set
    var modules by mutableStateOf<List<ModuleInfo>>(emptyList()); private set
    var apps by mutableStateOf<List<AppEntry>>(emptyList()); private set
    var appsLoading by mutableStateOf(false); private set
    var properties by mutableStateOf<List<Pair<String, String>>>(emptyList()); private set
    /**
     * The setter is internal, not private, so other code in this module can set or clear the
     * current Operation directly.
     */
    var op by mutableStateOf<Operation?>(null); internal set
    /**
     * A null snack means there is no message waiting to be shown.
     */
    var snack by mutableStateOf<String?>(null); private set
    var toolResult by mutableStateOf<LogPayload?>(null); private set
    /**
     * A snapshot list rather than a state-wrapped List, so appending one line triggers
     * recomposition without replacing the whole collection.
     */
    val terminal = mutableStateListOf<TermLine>()
    /**
     * The working directory for terminal commands starts at the filesystem root.
     */
    var termCwd by mutableStateOf("/"); private set
    var termBusy by mutableStateOf(false); private set
    /**
     * Starts true and is only ever changed by this class.
     */
    var installedModulesAvailable by mutableStateOf(true); private set

    // ---- OTA ----
    var otaStatus by mutableStateOf<OtaRepo.OtaStatus?>(null); private set
    var otaPackage by mutableStateOf<OtaRepo.OtaPackageInfo?>(null); private set
    var otaInspecting by mutableStateOf(false); private set
    var otaRunning by mutableStateOf(false); private set
    /**
     * Progress values start at 0f, and the matching stage strings start empty before any run.
     *
     * Starts at 0f. Like otaStage, it has an internal setter, so other code in the module can
     * write it. otaDone and otaError can be changed only by this class.
     */
    var otaProgress by mutableStateOf(0f); internal set
    var otaStage by mutableStateOf(""); internal set
    var otaDone by mutableStateOf(false); private set
    var otaError by mutableStateOf<String?>(null); private set
    /**
     * Each long-running tool keeps its own log list, so output from one screen never mixes into
     * another.
     *
     * Snapshot list, so Compose redraws when lines are added; it is cleared on each new selection,
     * each run and each clear.
     */
    val otaLog = mutableStateListOf<String>()

    // ---- 分区提取 ----
    var unpackFile by mutableStateOf<File?>(null); private set
    var unpackName by mutableStateOf(""); private set
    var unpackParts by mutableStateOf<List<UnpackRepo.Part>>(emptyList()); private set
    /**
     * Selections are held as Sets, so choosing the same partition twice leaves a single entry.
     */
    var unpackSelected by mutableStateOf<Set<String>>(emptySet()); private set
    var unpackLoading by mutableStateOf(false); private set
    var unpackRunning by mutableStateOf(false); internal set
    var unpackProgress by mutableStateOf(0f); internal set
    var unpackStage by mutableStateOf(""); internal set
    /**
     * The Output and Error pairs are nullable, so null on both means no result has been produced
     * yet.
     */
    var unpackOutput by mutableStateOf<String?>(null); internal set
    var unpackError by mutableStateOf<String?>(null); internal set
    /**
     * A snapshot list, so Compose observes changes to it; it is emptied whenever a new file is
     * selected or the unpack is cleared.
     */
    val unpackLog = mutableStateListOf<String>()

    // ---- 分区合并 ----
    var deviceProfile by mutableStateOf<DeviceProfile?>(null); private set
    var superFile by mutableStateOf<File?>(null); private set
    var superFileName by mutableStateOf(""); private set
    var superInfo by mutableStateOf<SuperImage.Info?>(null); private set
    var superSelected by mutableStateOf<Set<String>>(emptySet()); private set
    var superBusy by mutableStateOf(false); private set
    var superProgress by mutableStateOf(0f); internal set
    var superStage by mutableStateOf(""); internal set
    var superOutput by mutableStateOf<String?>(null); private set
    var superError by mutableStateOf<String?>(null); private set
    val superLog = mutableStateListOf<String>()

    // ---- 打包镜像 ----
    var packImages by mutableStateOf<List<PackImage>>(emptyList()); private set
    var packBusy by mutableStateOf(false); private set
    /**
     * The other tools' progress fields have internal setters, but this one is private, so only
     * this class can advance pack progress.
     */
    var packProgress by mutableStateOf(0f); private set
    var packStage by mutableStateOf(""); internal set
    var packOutput by mutableStateOf<String?>(null); private set
    var packError by mutableStateOf<String?>(null); private set
    /**
     * Packing defaults to the group name "main", with the A/B, VAB and sparse options all off.
     * packGroup, packAb, packVab and packSparse have public setters so that pack-screen controls
     * can write them directly.
     */
    var packGroup by mutableStateOf("main")
    var packAb by mutableStateOf(false)
    var packVab by mutableStateOf(false)
    var packSparse by mutableStateOf(false)
    /**
     * Snapshot state list, so the UI recomposes when it changes; it is emptied whenever a pack or
     * clear starts.
     */
    val packLog = mutableStateListOf<String>()

    // ---- boot ----
    var bootWorkDir by mutableStateOf<String?>(null); private set
    var bootImageName by mutableStateOf(""); private set
    var bootFiles by mutableStateOf<List<Pair<String, Long>>>(emptyList()); private set
    var bootBusy by mutableStateOf(false); private set
    var bootMessage by mutableStateOf(""); private set
    var bootOutput by mutableStateOf<String?>(null); private set
    var bootError by mutableStateOf<String?>(null); private set
    val bootLog = mutableStateListOf<String>()

    // ---- sparse 转换 ----
    var sparseFile by mutableStateOf<File?>(null); private set
    var sparseFileName by mutableStateOf(""); private set
    /**
     * Starts false until a chosen file has been examined.
     */
    var sparseIsSparse by mutableStateOf(false); private set
    var sparseBusy by mutableStateOf(false); private set
    var sparseProgress by mutableStateOf(0f); internal set
    var sparseStage by mutableStateOf(""); internal set
    var sparseOutput by mutableStateOf<String?>(null); private set
    var sparseError by mutableStateOf<String?>(null); private set

    // ---- fastboot 刷写 ----
    var flashImages by mutableStateOf<List<FlashableRepo.ImageItem>>(emptyList()); private set
    var flashBusy by mutableStateOf(false); private set
    var flashProgress by mutableStateOf(0f); internal set
    var flashStage by mutableStateOf(""); internal set
    var flashOutput by mutableStateOf<String?>(null); private set
    var flashError by mutableStateOf<String?>(null); private set
    /**
     * Flashing defaults to both slots. Public to read and write so the flash screen can toggle it
     * directly.
     */
    var flashDoubleSlot by mutableStateOf(true)

    // ---- 缓存/杂项 ----
    var cacheSize by mutableStateOf(0L); private set
    /**
     * Output location starts at Paths.BASE and can only be replaced from inside this class.
     */
    var outputBase by mutableStateOf(Paths.BASE); private set

    // ---- 文件管理器 ----
    var fmPath by mutableStateOf("/sdcard"); private set
    var fmItems by mutableStateOf<List<FileManagerRepo.FileItem>>(emptyList()); private set
    var fmLoading by mutableStateOf(false); private set
    var fmError by mutableStateOf<String?>(null); private set
    var fmShowHidden by mutableStateOf(false); private set
    var fmSelected by mutableStateOf<Set<String>>(emptySet()); private set
    /**
     * The clipboard list works together with fmClipCut, which says whether the clipped items were
     * cut or copied.
     */
    var fmClipboard by mutableStateOf<List<String>>(emptyList()); private set
    var fmClipCut by mutableStateOf(false); private set
    var fmEditorPath by mutableStateOf<String?>(null); private set
    /**
     * Has a public setter so the editor UI can write typed text directly, while fmEditorOriginal
     * beside it is set only by this class.
     */
    var fmEditorText by mutableStateOf("")
    var fmEditorOriginal by mutableStateOf(""); private set
    var fmEditorLoading by mutableStateOf(false); private set
    var fmEditorError by mutableStateOf<String?>(null); private set
    /**
     * The editor keeps its path, current text, loaded text, loading and error state, and a
     * truncation flag as independent values.
     */
    var fmEditorTruncated by mutableStateOf(false); private set

    // ---- APK 详情 ----
    var apkDetails by mutableStateOf<ApkInspector.Details?>(null); private set
    var apkBusy by mutableStateOf(false); private set
    var apkError by mutableStateOf<String?>(null); private set
    var apkPreview by mutableStateOf<LogPayload?>(null); private set

    // ---- 模块中心 ----
    var remoteModules by mutableStateOf<List<ModuleStoreRepo.RemoteModule>>(emptyList()); private set
    var moduleSearchBusy by mutableStateOf(false); private set
    var moduleSearchError by mutableStateOf<String?>(null); private set
    var moduleInstallBusy by mutableStateOf(false); private set

    // ---- USB fastboot ----
    var usbDevices by mutableStateOf<List<UsbFastboot.DeviceInfo>>(emptyList()); private set
    var usbConnectedName by mutableStateOf<String?>(null); private set
    var usbConnectedKey by mutableStateOf<String?>(null); private set
    var usbVars by mutableStateOf<List<Pair<String, String>>>(emptyList()); private set
    /**
     * Declared var, unlike the other log lists, although it holds the same kind of snapshot list.
     */
    var usbLog = mutableStateListOf<String>()
    var usbImage by mutableStateOf<File?>(null); private set
    var usbImageName by mutableStateOf(""); private set
    /**
     * Target partition name, writable from the UI.
     */
    var usbPartition by mutableStateOf("boot")
    var usbBusy by mutableStateOf(false); private set
    /**
     * Unlike the other USB state, progress can be written from elsewhere in the module because its
     * setter is internal.
     */
    var usbProgress by mutableStateOf(0f); internal set
    var usbError by mutableStateOf<String?>(null); private set
    /**
     * Plain fields, not Compose state, so changing the session, pending device or registration
     * flag never triggers recomposition.
     */
    // Long-lived USB fastboot/EDL session.
    private var usbSession: UsbFastboot.Session? = null
    private var pendingUsbDevice: UsbDevice? = null
    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so registration state has to be tracked.
     *
     * Set only after registration succeeds, so onCleared never unregisters a receiver that was
     * never registered.
     */
    private var usbReceiverRegistered = false

    // ---- 压缩包 ----
    var archiveFile by mutableStateOf<File?>(null); private set
    var archiveName by mutableStateOf(""); private set
    var archiveType by mutableStateOf(""); private set
    var archiveBusy by mutableStateOf(false); private set
    /**
     * Progress and stage have internal setters, so other code in the module can update them while
     * the other archive fields stay private.
     */
    var archiveProgress by mutableStateOf(0f); internal set
    var archiveStage by mutableStateOf(""); internal set
    var archiveOutput by mutableStateOf<String?>(null); private set
    var archiveError by mutableStateOf<String?>(null); private set

    /**
     * One receiver handles three actions: the permission reply and the platform's attach and
     * detach broadcasts.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent yields a null action that matches no branch, so it is ignored.
            when (intent?.action) {
                ACTION_USB_PERMISSION -> {
                    val device = deviceFromIntent(intent)
                    // Connects only when the grant extra is true and a device could be read. A
                    // missing extra defaults to false and counts as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                        connectUsb(device)
                    } else {
                        // On denial, or when no device is present, the user is told and the list
                        // is reloaded so it reflects what is still attached.
                        snack = "USB 授权被拒绝"
                        refreshUsbDevices()
                    }
                }
                // Attach reloads the device list.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    refreshUsbDevices()
                }
                // Drops the USB session and what it showed once the device is unplugged.
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    disconnectUsb()
                    refreshUsbDevices()
                }
            }
        }
    }

    private companion object {
        /**
         * Only broadcasts whose action equals this exact string reach the permission branch of the
         * receiver.
         */
        const val ACTION_USB_PERMISSION = "com.fentero.toolbox.USB_PERMISSION"
    }


    /*
     * Holds part of MainViewModel's Compose-observable state for file browsing and editing, APK
     * inspection, module search, USB fastboot sessions and archive creation. Each value is a
     * mutableStateOf delegate that only this class writes unless its setter says otherwise. The
     * actions here run disk work on Dispatchers.IO inside viewModelScope, then write results back to
     * state on the scope's own dispatcher. Cache clearing checks every busy flag before touching
     * files, and both clearing and path changes report their outcome through snack.
     */
    // Backing state holders and property accessors of MainViewModel for file manager, APK,
    // module store, USB fastboot and archive state, plus the cache refresh/clear actions,
    // output path update and directory sizing.

    fun refreshCacheSize() {
        // Size is measured off the main thread; the assignment happens after withContext returns,
        // back on the scope's dispatcher.
        viewModelScope.launch { cacheSize = withContext(Dispatchers.IO) { cacheSize() } }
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
            val sizeBefore = withContext(Dispatchers.IO) { cacheSize() }
            withContext(Dispatchers.IO) { clearCacheFiles() }
            // cacheSize is re-measured rather than assumed to be zero, so it reflects whatever
            // remains after deletion.
            cacheSize = withContext(Dispatchers.IO) { cacheSize() }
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
            snack = "已清理 ${Fmt.bytes(sizeBefore)} 缓存"
        }
    }

    fun updateOutputPath(path: String) {
        viewModelScope.launch {
            // 测试写入权限
            val probe: RootShell.Result = withContext(Dispatchers.IO) {
                // The result text is checked rather than an exit status: the path is accepted only
                // when the output contains OK.
                runWriteTest(path)
            }
            if (!probe.out.contains("OK")) {
                // Only the last 120 characters of output are shown, which keeps the message short;
                // shorter output is shown whole.
                snack = "无法写入该目录：${probe.out.takeLast(120)}"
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


    /**
     * Lets other code post a message to snack, whose setter is private.
     */
    fun notify(message: String) { snack = message }

    /*
     * Holds Compose-observable screen state and drives the loaders behind it. init runs once, shows a
     * root-request operation, then either refreshes everything or loads only a basic device snapshot.
     * Each loader launches on viewModelScope, runs its blocking call on Dispatchers.IO and publishes
     * the result through a setter once that call returns.
     */

    /**
     * Only the first init call starts the receiver setup and the root check, because nothing in
     * this class resets this flag.
     */
    private var initialized = false


    fun init() {
        if (initialized) return
        initialized = true
        ensureUsbReceiver()
        viewModelScope.launch {
            op = Operation("请求 Root 权限", "请在超级用户弹窗中点击「允许」", -1f)
            val granted = withContext(Dispatchers.IO) { InitGrantRequest()(this) }
            val info = withContext(Dispatchers.IO) { InitInfoDetect()(this) }
            root = info
            op = null
            if (granted) refreshAll()
            else {
                // Without root only the basic device information can be read
                device = withContext(Dispatchers.IO) { InitSnapshot(this@MainViewModel, info)(this) }
                snack = "未获得 Root 权限：仅能查看基础信息"
            }
        }
    }

    fun requestRootAgain() {
        // While any operation is showing, this call does nothing, so a second root prompt is never
        // started on top of a running one.
        if (op != null) return
        viewModelScope.launch {
            op = Operation("重新请求 Root", "请在超级用户弹窗中允许", -1f)
            val granted = withContext(Dispatchers.IO) { requestRootGranted() }
            val info = withContext(Dispatchers.IO) { detectRootInfoAgain() }
            root = info
            op = null
            if (granted) refreshAll()
            else snack = "仍未获得 Root 权限"
        }
    }

    fun refreshAll() {
        viewModelScope.launch {
            // Cached root info is reused; otherwise it is loaded and stored in root before the
            // snapshot uses it.
            val info = root ?: withContext(Dispatchers.IO) { InitInfoDetect()(this) }.also { root = it }
            device = withContext(Dispatchers.IO) { refreshSnapshot(this@MainViewModel, info) }
            // Each loader launches its own coroutine, so partitions, backups and modules load
            // concurrently once the device snapshot is set.
            loadPartitions()
            loadBackups()
            loadModules()
        }
    }

    fun refreshDevice() {
        viewModelScope.launch {
            // Until root info exists, this refresh does nothing.
            val info = root ?: return@launch
            device = withContext(Dispatchers.IO) { deviceSnapshotOf(this@MainViewModel, info) }
        }
    }

    fun loadPartitions() {
        if (partitionsLoading) return
        viewModelScope.launch {
            partitionsLoading = true
            val list = withContext(Dispatchers.IO) { loadPartitionList() }
            partitions = list
            partitionsLoading = false
        }
    }

    fun loadBackups() {
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { loadBackupsList() }
            backups = list
        }
    }

    fun loadModules() {
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { loadModulesList() }
            modules = list
            // Module availability is checked only after the list is published.
            val installed = withContext(Dispatchers.IO) { checkMagiskPresence() }
            installedModulesAvailable = installed
        }
    }


    /*
     * Coordinates the app's root-dependent jobs and publishes their state to the UI:
     * loading the app list and device properties, partition backup, flashing a picked image, and
     * restoring a backup. Shell work goes through the ui helpers on `Dispatchers.IO`, and results
     * come back on the view model's scope into Compose state. `op` is shared by every long job as a
     * busy marker. `backup`, `backupCritical`, `flash` and `restore` each return early while it is
     * set, set it while working, and clear it before posting a `snack` message.
     */
    // ---------- apps ----------
    fun loadApps(force: Boolean = false) {
        // Skips the call while a load is running, and reuses the cached list unless `force` is
        // true.
        if (appsLoading) return
        if (!force && apps.isNotEmpty()) return
        viewModelScope.launch {
            appsLoading = true
            apps = withContext(Dispatchers.IO) { loadAppsList() }
            appsLoading = false
        }
    }

    fun loadProperties() {
        viewModelScope.launch {
            properties = withContext(Dispatchers.IO) { readProperties() }
        }
    }

    // ---------- backup ----------
    fun backup(partition: Partition) {
        if (op != null) return
        viewModelScope.launch {
            op = Operation("备份 ${partition.name}", "准备写入备份文件…", -1f)
            val outcome = withContext(Dispatchers.IO) { backupOutcome(partition) }
            op = null
            if (outcome.ok) {
                // Shows only the file name after the last '/', or nothing if the outcome has no
                // path, and the image's SHA-256 that the backup reports, then refreshes the backup list.
                snack = "备份完成：" + (outcome.path?.substringAfterLast('/') ?: "") +
                    (if (outcome.message.isBlank()) "" else "\nSHA-256 ${outcome.message}")
                loadBackups()
            } else {
                // The failure text is cut to 180 characters to keep the snackbar short.
                snack = "备份失败：" + outcome.message.take(180)
            }
        }
    }

    fun backupCritical() {
        if (op != null) return
        viewModelScope.launch {
            val names = setOf(
                "boot", "init_boot", "dtbo", "vbmeta", "vbmeta_system", "recovery", "vendor_boot"
            )
            // Matching uses `PartitionMeta.baseName` of each partition, so more than one partition
            // can map to the same listed name.
            val targets = partitions.filter { PartitionMeta.baseName(it.name) in names }
            if (targets.isEmpty()) {
                snack = "没有找到常见的关键分区"
                return@launch
            }
            op = Operation("一键备份关键分区", "0/${targets.size}", 0f)
            var backedUp = 0
            // Backups run one at a time and stop at the first failure. The list is still reloaded
            // then, because earlier targets were already written.
            for ((i, p) in targets.withIndex()) {
                val r = withContext(Dispatchers.IO) { backupCriticalOutcome(p, i, targets) }
                if (!r.ok) {
                    op = null
                    snack = "备份 ${p.name} 失败：" + r.message.take(120)
                    loadBackups()
                    return@launch
                }
                backedUp++
            }
            op = null
            // `backedUp` equals `targets.size` here, since any failure returns before this line.
            snack = "已备份 $backedUp 个关键分区"
            loadBackups()
        }
    }

    // ---------- flash ----------
    /**
     * Stream-copies a SAF-picked image into [dst]. Returns the number of bytes
     * written, or -1 if nothing could be read.
     */
    private fun copyImageToCache(uri: Uri, dst: File): Long {
        // Any exception while opening, reading or writing ends in -1.
        return try {
            getApplication<Application>().contentResolver.openInputStream(uri)?.use { ins ->
                FileOutputStream(dst).use { out ->
                    val buf = ByteArray(1 shl 17)
                    var total = 0L
                    while (true) {
                        val n = ins.read(buf)
                        // A negative read means end of stream; a zero-length read also stops the
                        // loop.
                        if (n <= 0) break
                        out.write(buf, 0, n); total += n
                    }
                    out.flush()
                    // A zero-byte copy also yields -1, so an empty image is rejected like an
                    // unreadable one. A null stream from `openInputStream` yields -1 through the
                    // elvis below.
                    if (total > 0) total else -1L
                }
            } ?: -1L
        } catch (e: Exception) {
            -1L
        }
    }

    fun flash(partition: Partition, uri: Uri) {
        if (op != null) return
        viewModelScope.launch {
            op = Operation("准备镜像", "正在把所选文件复制到临时目录…", -1f)
            // The millisecond timestamp gives each flash its own file in the app cache directory.
            val f = File(getApplication<Application>().cacheDir, "flash_${System.currentTimeMillis()}.img")
            val copied = withContext(Dispatchers.IO) { copyImageToCache(uri, f) }
            // Covers the -1 case; the file may already exist, so it is deleted before giving up.
            if (copied <= 0) {
                f.delete()
                op = null
                snack = "无法读取镜像文件"
                return@launch
            }
            op = Operation("刷写 ${partition.name}", "写入中，请勿断电", 0f)
            // The byte count from the copy is passed along with the file.
            val res = withContext(Dispatchers.IO) { flashOutcome(partition, f, copied) }
            // The temporary copy is removed whatever `flashOutcome` returned.
            f.delete()
            op = null
            snack = if (res.ok) "已写入 ${partition.name}"
            else "刷写失败：" + res.message.take(200)
        }
    }

    fun restore(file: BackupFile) {
        if (op != null) return
        // The partition must match the backup's `partitionName` exactly. The lookup runs before
        // launching, so a miss posts a message at once and never sets `op`.
        val partition = partitions.firstOrNull { it.name == file.partitionName }
        if (partition == null) {
            snack = "找不到与 ${file.name} 对应的分区"
            return
        }
        viewModelScope.launch {
            op = Operation("恢复 ${partition.name}", "从备份写入分区…", 0f)
            val res = withContext(Dispatchers.IO) { restoreFlash(partition, file, this@MainViewModel) }
            op = null
            // Failure text is cut to 200 characters, as in `flash`.
            snack = if (res.ok) "已恢复 ${partition.name}"
            else "恢复失败：" + res.message.take(200)
        }
    }


    /*
     * Runs device-maintenance actions for the UI. Each public method launches a coroutine in
     * viewModelScope, runs a helper on Dispatchers.IO, and reports the resulting ShellOutcome after
     * switching back to the launching context, as either a snackbar message or a LogPayload result
     * dialog. Longer jobs set op to an Operation with progress -1f while they run and reset it to null
     * afterwards. Several entry points return early while op is non-null, so a second such job cannot
     * start. Actions that change a list reload that list once the result is known.
     */

    fun deleteBackup(file: BackupFile) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { deleteBackupOutcome(file) }
            // A blank message is replaced by a fixed fallback text chosen by r.ok. The reload runs
            // on both success and failure.
            snack = r.message.ifBlank { if (r.ok) "已删除" else "删除失败" }
            loadBackups()
        }
    }

    fun toggleModule(module: ModuleInfo, enabled: Boolean) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { toggleModuleState(module, enabled) }
            snack = r.message.ifBlank { if (r.ok) "已切换" else "操作失败" }
            loadModules()
        }
    }

    fun removeModule(module: ModuleInfo) {
        // Returns without doing anything while another operation is in progress.
        if (op != null) return
        viewModelScope.launch {
            op = Operation("删除模块", module.name, -1f)
            val r = withContext(Dispatchers.IO) { removeModuleOutcome(module) }
            op = null
            snack = r.message.ifBlank { if (r.ok) "已删除" else "删除失败" }
            loadModules()
        }
    }

    fun installModule(uri: Uri) {
        if (op != null) return
        viewModelScope.launch {
            op = Operation("安装模块", "正在复制模块包…", -1f)
            // The millisecond timestamp gives each install its own staging file in the cache
            // directory. The file is deleted on both the failure path and the success path.
            val stage = File(getApplication<Application>().cacheDir, "module_${System.currentTimeMillis()}.zip")
            val copied = withContext(Dispatchers.IO) { copyUriSize(uri, stage) }
            // A copy count of zero or less means nothing usable was read. The installer is
            // skipped, and the staging file and op are cleaned up before returning.
            if (copied <= 0) {
                stage.delete()
                op = null
                snack = "无法读取模块包"
                return@launch
            }
            op = Operation("安装模块", "正在调用安装器…", -1f)
            val r = withContext(Dispatchers.IO) { installFromCache(stage) }
            // The staging file is removed whatever the installer returned. The installer output
            // always goes to the result dialog, with a title chosen by r.ok.
            stage.delete()
            op = null
            toolResult = LogPayload(if (r.ok) "模块已安装" else "安装失败", r.message)
            loadModules()
        }
    }

    fun appAction(app: AppEntry, action: AppAction) {
        viewModelScope.launch {
            val title = when (action) {
                AppAction.FREEZE    -> "冻结 ${app.label}"
                AppAction.UNFREEZE  -> "解冻 ${app.label}"
                AppAction.STOP      -> "停止 ${app.label}"
                AppAction.CLEAR     -> "清除 ${app.label} 数据"
                AppAction.UNINSTALL -> "卸载 ${app.label}"
                AppAction.EXTRACT   -> "提取 ${app.label}"
            }
            op = Operation(title, app.pkg, -1f)
            val r = withContext(Dispatchers.IO) { appActionOutcome(action, app) }
            op = null
            // A successful extraction shows r.path in the dialog. A failed one shows at most the
            // first 180 characters of the message.
            if (action == AppAction.EXTRACT) {
                if (r.ok) toolResult = LogPayload("APK 已提取", "位置：\n${r.path}")
                else snack = r.message.take(180)
            } else {
                snack = r.message.ifBlank { if (r.ok) "完成" else "失败" }
            }
            // Reloads with force = true after every action, whether it succeeded or failed.
            loadApps(force = true)
        }
    }

    // Long output goes to the result dialog, short output to the snackbar
    private fun tool(title: String, block: suspend () -> ShellOutcome) {
        // Shares the same busy guard as removeModule and installModule.
        if (op != null) return
        viewModelScope.launch {
            op = Operation(title, "执行中…", -1f)
            val r = withContext(Dispatchers.IO) { runToolBlockSafe(block) }
            op = null
            // A 111-character message opens the dialog, while a 110-character one still goes to
            // the snackbar.
            if (r.message.length > 110) toolResult = LogPayload(title, r.message)
            else snack = r.message.ifBlank { if (r.ok) "完成" else "失败" }
        }
    }

    /**
     * Each wrapper supplies only a title and the work block, so all of them silently do nothing
     * while op is set.
     */
    fun reboot(target: String) = tool("重启") { rebootTarget(target) }
    fun restartSystemUi() = tool("重启 SystemUI") { restartSystemUiProcess() }
    fun restartZygote() = tool("软重启 Zygote") { restartZygoteProcess() }
    fun setSelinux(permissive: Boolean) = tool("切换 SELinux") { setSelinuxOutcome(permissive) }
    fun fstrim() = tool("TRIM 闪存") { FstrimRun()() }
    fun clearDalvik() = tool("清理 Dalvik 缓存") { clearDalvikCache() }
    fun dropCaches() = tool("释放内存缓存") { dropCachesOutcome() }
    fun toggleAdbWifi(enable: Boolean) = tool("无线 ADB") { setAdbWifi(enable) }
    fun setDisplay(width: Int, height: Int) = tool("修改分辨率") { setDisplayShell(width, height) }
    fun setDensity(dpi: Int) = tool("修改 DPI") { setDensityShell(dpi) }
    fun resetDisplay() = tool("恢复显示设置") { resetDisplayConfig() }

    /*
     * Collects the device actions the UI triggers. Each method runs its slow work on Dispatchers.IO
     * inside viewModelScope, then reports back through op, snack, toolResult or otaStatus. op
     * works as a busy flag: loadLog and runScript return at once while it is non-null, and they hold
     * an Operation in it while working. They clear it before posting their result. exportDeviceInfo
     * builds its text from device and partitions before writing in the background, while share hands
     * text straight to the system chooser.
     */
    // Actions that change system properties, load logs, run scripts, export a device report,
    // share text and load the OTA status.

    /**
     * Returns whatever tool returns for this label and a block that calls setPropertyShell(key, value).
     */
    fun setProperty(key: String, value: String) = tool("修改系统属性") {
        setPropertyShell(key, value)
    }

    /** Load the OTA update status in the background. */
    fun loadOtaStatus() {
        viewModelScope.launch {
            // Only the fetch runs on IO, and otaStatus receives its result back on
            // viewModelScope's main dispatcher.
            otaStatus = withContext(Dispatchers.IO) { fetchOtaStatus() }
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
            val text = withContext(Dispatchers.IO) { loadLogText(kind) }
            // The busy state ends before the dialog appears, and a blank log is replaced by a
            // fixed message instead of an empty dialog.
            op = null
            val title = if (kind == "logcat") "Logcat" else "dmesg"
            toolResult = LogPayload(title, text.ifBlank { "没有读取到日志" })
        }
    }

    /** Run a user-picked shell script and show its output. */
    fun runScript(uri: Uri) {
        if (op != null) return
        viewModelScope.launch {
            op = Operation("执行脚本", "正在准备…", -1f)
            // The current time in milliseconds keeps names of repeated runs distinct in the cache
            // directory.
            val scriptFile = File(getApplication<Application>().cacheDir, "script_${System.currentTimeMillis()}.sh")
            // If openInputStream returns null, nothing is written, and the copy reports 0 for the
            // missing file, as it does on any exception.
            val size = withContext(Dispatchers.IO) { runScriptCopySize(this@MainViewModel, uri, scriptFile) }
            // 0 (empty, unopened or an error) lands here, so the temp file is removed and the busy
            // state cleared before the snack.
            if (size <= 0L) {
                scriptFile.delete()
                op = null
                snack = "无法读取脚本"
                return@launch
            }
            op = Operation("执行脚本", scriptFile.name, -1f)
            val res = withContext(Dispatchers.IO) { runScriptShell(scriptFile) }
            // scriptFile is deleted whatever the script's result, and only res.message is shown.
            scriptFile.delete()
            op = null
            toolResult = LogPayload("脚本输出", res.message)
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
            val r = withContext(Dispatchers.IO) { exportDeviceInfoOutcome(content) }
            // A failure message is cut to its first 160 characters.
            snack = if (r.ok) "已导出：${r.path}" else r.message.take(160)
        }
    }

    /** Share text via Android share sheet (text/plain). */
    fun share(title: String, content: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            // The shared text is capped at 120000 characters.
            putExtra(Intent.EXTRA_TEXT, content.take(120_000))
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the Application
        // context rather than an Activity.
        val chooser = Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        getApplication<Application>().startActivity(chooser)
    }

    /**
     * Passing null clears the current tool result.
     */
    fun dismissToolResult() { toolResult = null }

    /*
     * Manages the OTA screen's state: a picked package is checked for cache space, copied into app
     * cache, parsed, then staged, and only a ready package with a known status can be installed. Every
     * step runs in viewModelScope, with file and updater work moved to Dispatchers.IO. The op and
     * otaRunning flags keep selection and installation from overlapping. Progress, stage text, errors,
     * snack messages and the log list are all held here for the UI, and the status is reloaded after
     * each install or reset.
     */

    fun selectOta(uri: Uri, displayName: String) {
        // Refuses a new selection while another operation or an install is in progress.
        if (op != null || otaRunning) return
        viewModelScope.launch {
            // The staged path is taken before otaPackage is nulled, so the old package can still
            // be removed once the new one is ready.
            val oldOta = otaPackage?.path
            otaPackage = null
            otaError = null
            otaDone = false
            otaLog.clear()
            // The timestamp keeps each copy from overwriting an earlier one in the cache.
            val dest = File(getApplication<Application>().cacheDir, "ota_${System.currentTimeMillis()}.zip")

            // 缓存空间检查：留 256 MB 余量
            val declared = withContext(Dispatchers.IO) { declaredSize(uri) }
            val free = withContext(Dispatchers.IO) { freeCacheBytes() }
            // Skipped when either size is unknown (zero or negative); e.g. a declared 1 GB needs
            // 1.25 GB free, so 1.2 GB free is rejected.
            if (declared > 0 && free > 0 && free < declared + 256L * 1024 * 1024) {
                otaError = "缓存空间不足：需要约 ${Fmt.bytes(declared)}，可用 ${Fmt.bytes(free)}"
                return@launch
            }

            op = Operation("准备 OTA 包", "正在复制到应用缓存…", 0f)
            val ok = withContext(Dispatchers.IO) { copyOtaUri(uri, dest) }
            if (!ok) {
                // Removes a partial copy so a failed read leaves nothing in the cache.
                dest.delete()
                op = null
                otaError = "读取 OTA 文件失败"
                return@launch
            }
            op = Operation("解析 OTA 包", "正在读取 payload 元数据…", -1f)
            otaInspecting = true
            val result = withContext(Dispatchers.IO) { inspectOta(dest, displayName) }
            otaInspecting = false
            op = null
            val info = result.info
            if (info == null) {
                dest.delete()
                otaError = result.error ?: "解析 OTA 包失败"
                return@launch
            }
            // 将包准备到 staging 目录
            oldOta?.let { oldPath ->
                withContext(Dispatchers.IO) { removeOldOta(oldPath) }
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
                startOtaOutcome(pkg, updater, this@MainViewModel)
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
            val result = withContext(Dispatchers.IO) { cancelOtaUpdate(updater) }
            // Falls back to a fixed message when the updater returns blank text.
            snack = result.message.ifBlank { "已取消" }
        }
    }

    fun resetOtaStatus() {
        val st = otaStatus ?: return
        val updater = st.updater ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { resetOtaStatusShell(updater) }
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

    /*
     * Drives the partition-unpack workflow for a Compose screen. selectUnpack copies the picked
     * document into the cache, checks free space, prepares the dumper tool and lists the partitions,
     * showing each phase through op. The user then edits unpackSelected, and startUnpack passes the
     * chosen parts to runUnpack. clearUnpack resets all unpack state and deletes the cached copy.
     * loadProfile separately copies values from a device profile into the pack settings.
     */

    fun selectUnpack(uri: Uri, displayName: String) {
        if (op != null || unpackRunning) return
        viewModelScope.launch {
            // The old cached copy is deleted and all unpack state is reset before any check, so a
            // failed selection leaves no stale parts, output or error behind.
            unpackFile?.let { old -> deleteOldFile(old) }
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
            val free = withContext(Dispatchers.IO) { freeCacheBytes() }
            // 需要完整复制一份再解包：payload 本体 ≈ 文件大小，另留 128MB 余量。
            if (total > 0 && free > 0 && free < total + (128 * 1024 * 1024)) {
                unpackError = "缓存空间不足：需要约 ${Fmt.bytes(total)}"
                return@launch
            }
            op = Operation("准备拆包文件", "正在复制到应用缓存…", progress = 0f)
            if (!withContext(Dispatchers.IO) { copyForUnpack(uri, dest) }) {
                // On a failed copy the partial file is removed and op is cleared, so the UI leaves
                // its busy state.
                dest.delete()
                op = null
                unpackError = "读取文件失败"; return@launch
            }
            op = Operation("准备拆包组件", "首次使用需要释放 payload-dumper-go…", progress = -1f)
            val toolReady = withContext(Dispatchers.IO) { ensureUnpackTool() }
            if (!toolReady) {
                op = null
                dest.delete()
                unpackError = "拆包组件准备失败（需要 Root）"; return@launch
            }
            op = Operation("读取分区", "正在解析 payload 清单…", progress = -1f)
            val result = withContext(Dispatchers.IO) { listUnpack(dest) }
            // unpackFile is kept even when listing reports an error, so clearUnpack or the next
            // selection still deletes the copy.
            op = null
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
            val result = withContext(Dispatchers.IO) { cancelRunning() }
            // The message returned by the cancel is shown as the snack, whether or not anything
            // was cancelled.
            snack = result.message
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
        if (old != null) viewModelScope.launch { clearUnpackFile(old) }
    }

    fun loadProfile() {
        viewModelScope.launch {
            val profile = withContext(Dispatchers.IO) { readDeviceProfile() }
            if (profile != null) {
                deviceProfile = profile
                // 仍是默认的 "main" 分组时才套用设备的分组。
                if (packGroup == "main") packGroup = profile.groupName
                // Unlike the group, the VAB and A/B flags are always overwritten; a null profile
                // leaves everything unchanged.
                packVab = profile.isVirtualAb
                packAb = profile.isAb
            }
        }
    }


    /*
     * Holds the screen state for two workflows: pulling partitions out of a super image and gathering
     * images to pack. Choosing a super image copies the Uri content into the app cache and parses its
     * partition table. Only then are the file, info and preselected names published; on failure the
     * copy is deleted and an error is set. Extraction writes the chosen partitions into a per-run
     * cache folder, copies them to Download, and removes that folder on every path. File work runs on
     * Dispatchers.IO, while state changes happen in viewModelScope coroutines.
     */


    // ---------------- super ----------------

    fun selectSuper(uri: Uri, displayName: String) {
        // Does nothing while op is set or an extraction runs, so the cached file cannot be swapped
        // out from under active work.
        if (op != null || superBusy) return
        viewModelScope.launch {
            // The old file goes to deleteSuperFile first, because superFile is set to null on the
            // next line and the reference would otherwise be lost.
            superFile?.let { withContext(Dispatchers.IO) { deleteSuperFile(it) } }
            superFile = null; superInfo = null; superSelected = emptySet()
            superOutput = null; superError = null; superLog.clear()
            val f = File(getApplication<Application>().cacheDir, "super_${System.currentTimeMillis()}.img")
            op = Operation("准备 super.img", "正在复制到应用缓存…", 0f)
            val copied = withContext(Dispatchers.IO) { copySuperUri(uri, f) }
            if (!copied) {
                f.delete(); op = null; superError = "读取文件失败"; return@launch
            }
            op = Operation("解析 super.img", "正在读取逻辑分区表…", -1f)
            // inspectSuperImage turns a parse exception into a Result, so op is cleared on both
            // paths. The exception's message, when present, becomes superError.
            val info = withContext(Dispatchers.IO) { inspectSuperImage(f) }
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
        if (f != null) viewModelScope.launch { withContext(Dispatchers.IO) { clearSuperFile(f) } }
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
            val result = withContext(Dispatchers.IO) { extractSuperResult(f, outDir) }
            if (!result.ok) {
                superBusy = false; superError = result.message
                // A failed run removes any partial output before reporting result.message.
                outDir.deleteRecursively()
                return@launch
            }
            superStage = "复制到 Download…"
            val publicPath = withContext(Dispatchers.IO) { publishSuperDir(outDir, ts) }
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
                    val raw = withContext(Dispatchers.IO) {
                        if (SuperImage.isSparse(f)) {
                            val r = File(getApplication<Application>().cacheDir, "pack_raw_${System.currentTimeMillis()}_$idx.img")
                            if (SuperImage.sparseToRaw(f, r)) { f.delete(); r } else f
                        } else f
                    }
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
        viewModelScope.launch { removePackImage(img) }
    }


    /*
     * Runs three image tools (super packing, boot unpack/repack and sparse/raw conversion), each with
     * its own busy flag, error, stage and output state for the Compose UI to observe. Each action
     * returns early while its busy flag is set, resets state, runs the blocking work on Dispatchers.IO
     * inside viewModelScope, then writes the result back. Boot and sparse selection first copy the
     * picked Uri into a timestamped cacheDir file while the shared op is set. repackBoot needs a
     * successful selectBoot first, and convertSparse needs selectSparse first.
     */


    fun clearPack() {
        if (packBusy) return
        // The list is captured and then emptied before launching, so the UI clears at once while
        // clearPackFiles works on the old images.
        val images = packImages
        packImages = emptyList()
        packOutput = null; packError = null; packProgress = 0f; packStage = ""; packLog.clear()
        viewModelScope.launch { clearPackFiles(images) }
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
            val r = withContext(Dispatchers.IO) { packSuperOutcome(this@MainViewModel, workDir, group) }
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
            val okCopy = withContext(Dispatchers.IO) { selectBootCopy(this@MainViewModel, uri, staging) }
            op = null
            // A failed copy stops here, leaving the previous boot results untouched.
            if (!okCopy) { staging.delete(); bootError = "读取镜像失败"; return@launch }
            bootError = null; bootOutput = null; bootLog.clear()
            bootBusy = true; bootMessage = "正在解包…"
            // Each character outside letters, digits, '.', '_' and '-' becomes '_', so "my boot
            // (1).img" becomes "my_boot__1_.img".
            val safe = displayName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "boot.img" }
            val r = withContext(Dispatchers.IO) { selectBootOutcome(staging, displayName) }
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
            val r = withContext(Dispatchers.IO) { repackBootOutcome(this@MainViewModel, dir) }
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
            val okCopy = withContext(Dispatchers.IO) { copySparseUri(uri, staging) }
            op = null
            if (!okCopy) { staging.delete(); sparseError = "读取镜像失败"; return@launch }
            // The staged copy is kept as the source for later conversions.
            sparseFile = staging
            sparseFileName = displayName
            sparseIsSparse = withContext(Dispatchers.IO) { isSparseFile(staging) }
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
            val okConvert = withContext(Dispatchers.IO) { convertSparseImage(toRaw, src, out, this@MainViewModel) }
            if (!okConvert) { sparseBusy = false; sparseError = "转换失败"; out.delete(); return@launch }
            sparseStage = "复制到 Download…"
            // "system.img" gives "system", and a name with no dot is kept whole; ".img" leaves
            // nothing, so the name falls back to "image".
            val base = sparseFileName.substringBeforeLast('.').ifBlank { "image" }
            val tag = if (toRaw) "raw" else "sparse"
            val dest = withContext(Dispatchers.IO) { publishSparseImage(this@MainViewModel, out, base, tag) }
            out.delete()
            sparseBusy = false
            // A null destination from publishSparseImage counts as a failed write.
            if (dest != null) { sparseProgress = 1f; sparseStage = "完成"; sparseOutput = dest }
            else sparseError = "写入 Download 失败"
        }
    }


    /*
     * Holds the view-model actions for two screens: building a flash package from images the user
     * picks, and choosing an archive to compress or extract. Each picked Uri is copied into cacheDir
     * on the IO dispatcher, and progress goes into `op` on the main thread. `buildFlash` packs the
     * cached images into a zip in the cache, copies it to Download, then deletes the cache copy.
     * The members `publishFile` and `publishDir` copy into Download/FenteRoTool; the tools publish
     * through the top-level ones, under the chosen output folder. The guards on
     * `op`, `flashBusy` and `archiveBusy` stop a second job from starting while one is running.
     */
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
                val ok = withContext(Dispatchers.IO) { copyFlashImage(uri, dest, index, uris, safeName) }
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
        viewModelScope.launch { removeFlashImage(item) }
    }

    /** 清空列表并删除所有已读取的缓存文件 */
    fun clearFlash() {
        if (flashBusy) return
        // The old list is captured before the reset so its cache files can still be deleted in the
        // background.
        val removed = flashImages
        flashImages = emptyList(); flashOutput = null; flashError = null; flashProgress = 0f; flashStage = ""
        viewModelScope.launch { clearFlashFiles(removed) }
    }

    /** 打包并写入 Download，分打包与复制两段进度。 */
    fun buildFlash() {
        if (flashBusy) return
        if (flashImages.isEmpty()) { flashError = "请先添加镜像"; return }
        // Locale.US keeps the timestamp in ASCII digits, so the file name is predictable.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val zipOut = File(getApplication<Application>().cacheDir, "flashable_$stamp.zip")
        viewModelScope.launch {
            flashBusy = true; flashProgress = 0f; flashStage = "正在打包…"
            flashError = null; flashOutput = null
            val outcome = withContext(Dispatchers.IO) { buildFlashOutcome(zipOut) }
            // On a packing failure the busy flag is cleared and the partial zip is removed before
            // returning.
            if (!outcome.ok) { flashBusy = false; flashError = outcome.message; zipOut.delete(); return@launch }
            flashStage = "复制到 Download…"
            val published = withContext(Dispatchers.IO) { publishFlashZip(zipOut, stamp) }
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
                selectArchiveCopy(this@MainViewModel, uri, dest)
            }
            op = null
            // On a failed copy the earlier selection stays in place and only an error is shown.
            if (!ok) { dest.delete(); archiveError = "读取文件失败"; return@launch }
            // When `archiveType(dest)` returns null, the type is set to the unsupported label, but the
            // file stays selected.
            archiveFile = dest; archiveName = displayName; archiveType = withContext(Dispatchers.IO) { archiveTypeOf(dest) } ?: "不支持"
            archiveOutput = null; archiveError = null; archiveProgress = 0f; archiveStage = ""
        }
    }


    /**
     * Holds the archive-extraction and file-manager state for the UI; each action flips busy or
     * loading flags, runs repository work on Dispatchers.IO, then writes results and snack messages
     * back.
     */

    // Extracts into a cache directory first, then copies the result to Download.
    fun extractArchive() {
        // Does nothing when no archive is chosen or an extraction is already running.
        val file = archiveFile ?: return
        if (archiveBusy) return
        // One timestamp names both the cache folder and the published output, so both refer to the
        // same run.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        viewModelScope.launch {
            archiveBusy = true
            archiveProgress = 0f
            archiveStage = "正在解压…"
            archiveOutput = null
            archiveError = null
            val outDir = File(getApplication<Application>().cacheDir, "archive_out_$stamp")
            val result = withContext(Dispatchers.IO) {
                // The callback passes progress updates into archiveProgress while extraction
                // runs.
                extractArchiveResult(file, outDir)
            }
            if (!result.ok) {
                archiveBusy = false
                archiveError = result.message
                // A failed extraction removes its partial cache folder before returning, leaving
                // archiveOutput null.
                outDir.deleteRecursively()
                return@launch
            }
            archiveStage = "复制到 Download…"
            // Drops the last extension and replaces each character outside letters, digits, dot,
            // underscore and hyphen with "_". "my file.zip" becomes "my_file", and ".zip" leaves
            // an empty name, so it falls back to "archive".
            val baseName = Regex("[^A-Za-z0-9._-]")
                .replace(archiveName.substringBeforeLast('.'), "_")
                .ifBlank { "archive" }
            val published = withContext(Dispatchers.IO) {
                publishArchiveDir(outDir, baseName, stamp)
            }
            // The cache copy is deleted whether or not publishing succeeded.
            outDir.deleteRecursively()
            archiveBusy = false
            if (published == null) {
                archiveError = "写入 Download 失败"
            } else {
                archiveProgress = 1f
                archiveStage = "解压完成"
                archiveOutput = published
            }
        }
    }

    /**
     * Ignored while a listing is in flight; otherwise the path is stored and the selection cleared
     * before the IO listing starts.
     */
    fun fmLoad(path: String = fmPath) {
        if (fmLoading) return
        viewModelScope.launch {
            fmPath = path
            fmSelected = emptySet()
            fmError = null
            fmLoading = true
            val result = withContext(Dispatchers.IO) {
                fmLoadResult(path, this@MainViewModel)
            }
            fmItems = result.items
            fmError = result.error
            fmLoading = false
        }
    }

    fun fmUp() {
        if (fmPath == "/") return
        // Strips the last segment: "/a/b" gives "/a", while "/a" gives an empty string that
        // becomes "/".
        fmLoad(fmPath.substringBeforeLast('/', "/").ifBlank { "/" })
    }

    fun fmToggleHidden() {
        fmShowHidden = !fmShowHidden
        // Reloads the current fmPath so the new hidden-file setting takes effect.
        fmLoad()
    }

    fun fmToggleSelect(path: String) {
        fmSelected = if (fmSelected.contains(path)) fmSelected - path else fmSelected + path
    }

    fun fmSelectAll() {
        // Selects only the entries of the current listing.
        fmSelected = fmItems.map { it.path }.toSet()
    }

    fun fmClearSelection() {
        fmSelected = emptySet()
    }

    fun fmCopySelected() {
        if (fmSelected.isEmpty()) return
        // Copy and cut both store a snapshot of the selected paths; only fmClipCut tells paste
        // whether to move them.
        fmClipboard = fmSelected.toList()
        fmClipCut = false
        fmSelected = emptySet()
        snack = "已复制 ${fmClipboard.size} 项，进入目标目录后粘贴"
    }

    fun fmCutSelected() {
        if (fmSelected.isEmpty()) return
        fmClipboard = fmSelected.toList()
        fmClipCut = true
        fmSelected = emptySet()
        snack = "已剪切 ${fmClipboard.size} 项，进入目标目录后粘贴"
    }

    fun fmCancelClipboard() {
        fmClipboard = emptyList()
        fmClipCut = false
    }

    fun fmPaste() {
        if (fmClipboard.isEmpty()) return
        // Clipboard and mode are captured before launching, so changes made during the paste don't
        // affect it.
        val paths = fmClipboard
        val cut = fmClipCut
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                FmPasteRun(cut, paths, this@MainViewModel)(this)
            }
            snack = result.message
            // The clipboard is kept after a failed paste so it can be retried; on success the
            // directory is reloaded.
            if (result.ok) {
                fmClipboard = emptyList()
                fmClipCut = false
                fmLoad()
            }
        }
    }

    fun fmDeleteSelected() {
        if (fmSelected.isEmpty()) return
        val paths = fmSelected.toList()
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                fmDeleteSelectedResult(paths)
            }
            snack = result.message
            // Selection is cleared and the listing reloaded even when deletion fails, so the view
            // matches what remains on disk.
            fmSelected = emptySet()
            fmLoad()
        }
    }

    fun fmNewFolder(name: String) {
        // Blank names are rejected here; any other checks on the name are left to FileManagerRepo.
        if (name.isBlank()) return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                fmNewFolderResult(this@MainViewModel, name)
            }
            snack = result.message
            fmLoad()
        }
    }

    fun fmNewFile(name: String) {
        // Creates the file in the directory shown at call time, then reloads the listing.
        if (name.isBlank()) return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                fmNewFileResult(this@MainViewModel, name)
            }
            snack = result.message
            fmLoad()
        }
    }

    /*
     * File-manager actions of the view model: rename, chmod, properties, a text editor, APK install
     * and archive extraction. Each action runs its work on Dispatchers.IO inside viewModelScope, then
     * updates observable fields such as snack, op and the editor fields back on the launching context.
     * Most actions finish by calling fmLoad so the listing shows the change.
     */

    fun fmRenameSelected(newName: String) {
        // Only the first selected entry in listing order (the one the dialog shows) is acted on,
        // and an empty selection does nothing.
        val target = fmItems.firstOrNull { it.path in fmSelected }?.path ?: return
        if (newName.isBlank()) return
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { FmRenameRun(target, newName)(this) }
            snack = r.message
            // The selection is cleared because the old path no longer names the renamed entry.
            fmSelected = emptySet()
            fmLoad()
        }
    }

    fun fmChmodSelected(mode: String) {
        val target = fmItems.firstOrNull { it.path in fmSelected }?.path ?: return
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { fmChmodSelectedResult(target, mode) }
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
            val r = withContext(Dispatchers.IO) { FmOpenTextRead(item)(this) }
            // A load that another file's opening or the editor's closing overtook is dropped.
            if (fmEditorPath != item.path) return@launch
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
        val saving = fmEditorText
        viewModelScope.launch {
            // The view model itself is passed, not the text, so the saver reads the current editor
            // state from it.
            val r = withContext(Dispatchers.IO) { FmSaveEditorRun(path, this@MainViewModel)(this) }
            snack = r.message
            // The baseline only moves on success, and only to the text being saved, so after a
            // failed save, or typing during the save, the text still differs from it.
            if (r.ok) fmEditorOriginal = saving
        }
    }

    /* ---------- 安装 APK ---------- */

    fun fmInstallApk(item: FileManagerRepo.FileItem) {
        if (item.extension != "apk") return
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { fmInstallApkResult(item) }
            // Success is judged by a case-insensitive "Success" in the output. Otherwise the last
            // 240 chars are shown (a 1000-char output shows chars 760–999), and blank output falls
            // back to a fixed message.
            val ok = r.out.contains("Success", ignoreCase = true)
            snack = if (ok) "已安装 ${item.name}" else r.out.takeLast(240).ifBlank { "安装失败" }
            fmLoad()
        }
    }

    /* ---------- 解压 zip / tar ---------- */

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
            val copied = withContext(Dispatchers.IO) { fmExtractSelectedCopied(item, src) }
            if (!copied) {
                op = null
                // The partial copy is deleted so failed runs leave nothing in the cache.
                src.delete()
                snack = "复制文件失败"
                return@launch
            }
            op = Operation("解压 ${item.name}", "正在解压…", 0f)
            val r = withContext(Dispatchers.IO) { fmExtractSelectedResult(src, dest, this@MainViewModel) }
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
                fmExtractSelectedPublic(this@MainViewModel, dest, parent, item.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9._-]"), "_"))
            }
            // Cache files are removed whether or not the write succeeded.
            src.delete()
            dest.deleteRecursively()
            op = null
            snack = if (written != null) "已解压到 ${item.name.substringBeforeLast('.').replace(Regex("[^A-Za-z0-9._-]"), "_")}_unpack" else "写入当前目录失败"
            fmLoad()
        }
    }


    /*
     * Holds the state behind several screens: inspecting an APK picked in the file manager, searching
     * for and installing remote modules, resetting the editor, refreshing the device snapshot every
     * second, and tracking a USB session. Slow work runs on Dispatchers.IO inside viewModelScope.
     * Results are written back to state fields such as apkDetails, op, toolResult, snack and device,
     * which the UI reads. Busy flags and the shared op field block requests that would overlap.
     * onCleared stops the ticker, closes any USB session, and unregisters the receiver if
     * ensureUsbReceiver registered it.
     */
    fun fmOpenApk(item: FileManagerRepo.FileItem) {
        // The timestamp in the name keeps copies made by separate calls from overwriting each
        // other.
        val cache = File(getApplication<Application>().cacheDir, "inspect_${System.currentTimeMillis()}.apk")
        viewModelScope.launch {
            // Clears the previous result first, so only the busy state shows while work runs.
            apkDetails = null; apkError = null; apkBusy = true
            // The copy runs as root, and any failure leads to the fixed copy-failure message.
            val copied = withContext(Dispatchers.IO) { FmOpenApkCopy(item, cache)(this) }
            if (!copied) { apkBusy = false; apkError = "复制 APK 失败"; return@launch }
            // An exception from inspect becomes a null details value paired with its message; if
            // that message is null, the generic parse-failure text is used.
            val (details, err) = withContext<Pair<ApkInspector.Details?, String?>>(Dispatchers.IO) {
                runCatching { ApkInspector.inspect(getApplication(), cache) }.getOrElse { null to it.message }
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
            val r = withContext(Dispatchers.IO) { apkInstallCurrentCommand(d) }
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
            val result = withContext(Dispatchers.IO) { searchModuleStore(query) }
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
                downloadRemoteModule(module)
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
            val installed = withContext(Dispatchers.IO) { installDownloadedModule(downloaded) }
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
                    val next = withContext(Dispatchers.IO) { quickRefreshOrNull(this@MainViewModel, d) }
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
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        runCatching {
            // Exported so that system USB broadcasts can reach the receiver; the flag is set only
            // if this call does not throw.
            ContextCompat.registerReceiver(getApplication(), usbReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
            usbReceiverRegistered = true
        }
    }

    /*
     * Drives the USB fastboot screen state: it lists attached devices, gets USB permission, opens a
     * UsbFastboot.Session and then runs flash, erase and reboot commands through it. Blocking session
     * calls run on Dispatchers.IO inside viewModelScope, and their results go back into observable
     * fields, usbLog and snackbar messages. The call order is refreshUsbDevices, then
     * requestUsbPermission (which connects once access is granted), then selectUsbImage, then
     * usbFlash. usbSession is the one open session that every command shares. disconnectUsb closes it
     * and resets the connection state.
     */
    // ── 高级功能：USB fastboot ──────────────────────────────────────────────────
    private fun deviceFromIntent(intent: Intent): UsbDevice? =
        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)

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
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(getApplication<Application>().packageName)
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
            // connectErrorMessage returns null on success and an error message otherwise.
            val failure = withContext(Dispatchers.IO) { connectErrorMessage(sess) }
            if (failure != null) {
                usbBusy = false
                usbError = failure
                sess.close()
                snack = failure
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
            usbVars = withContext(Dispatchers.IO) { readFastbootVars(sess) }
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
            // The result is true only when a non-empty copy was made. Any failure gives false, and
            // the partial file is then deleted.
            val ok = withContext(Dispatchers.IO) { copyFromUsb(uri, out) }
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
                // The progress callback posts usbProgress to the main thread.
                usbFlashResult(sess, part, img, this@MainViewModel)
            }
            op = null
            usbBusy = false
            if (failure == null) {
                usbProgress = 1f
                usbLog.add("刷写 $part 完成")
                snack = "已刷入 $part"
            } else {
                usbError = failure
                usbLog.add("刷写失败：$failure")
                snack = failure.take(160)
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
            val reply = withContext(Dispatchers.IO) { usbEraseOutput(sess, part) }
            usbBusy = false
            usbLog.add("erase:$part -> ${reply.take(120)}")
            snack = if (reply.contains("OKAY")) "已擦除 $part" else reply.take(160)
        }
    }

    fun usbReboot(target: String) {
        val sess = usbSession ?: return
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) { usbRebootOutput(sess, target) }
            usbLog.add("reboot $target -> ${res.take(120)}")
            // A snackbar appears only when the reply lacks "OKAY"; a successful reboot is recorded
            // only in the log.
            if (!res.contains("OKAY")) snack = res.take(160)
        }
    }

    /*
     * Backs the root toolbox screens: a terminal whose lines live in a Compose state list, plus
     * helpers that copy user-picked content URIs into files and move an OTA zip into /data/ota_package
     * as root. Terminal input goes through terminalRun, which launches work on viewModelScope, runs
     * RootShell.exec on the IO dispatcher and appends results through appendTerm. Each command is
     * bracketed by termBusy = true and termBusy = false, and the busy flag is checked on entry.
     * The copy helpers and stageOtaPackage block on I/O, so callers must run them off the main thread.
     */

    // ── 终端：交互式 shell（持久工作目录，cd 生效）───────────────

    /**
     * 执行一条终端输入。clear 清屏；单独的 cd（不含 &&、;、|）改变持久 cwd；
     * 其它命令在后台以 root 执行，输出与退出码追加到终端。
     */
    fun terminalRun(raw: String) {
        val cmd = raw.trim()
        // Blank input is ignored outright, with no prompt line echoed.
        if (cmd.isEmpty() || termBusy) return
        appendTerm(TermLine("$termCwd $ $cmd", TermLine.Kind.INPUT))
        when {
            cmd == "clear" -> { terminal.clear(); return }
            // Only a bare cd is handled here; a cd chained with &&, ; or | falls to the general
            // branch, so termCwd is not changed by it.
            cmd == "cd" || cmd.startsWith("cd ") && !cmd.contains("&&") && !cmd.contains(";") && !cmd.contains("|") -> {
                // A bare cd goes to the root, so "cd" yields target "/".
                val target = cmd.removePrefix("cd").trim().ifBlank { "/" }
                viewModelScope.launch {
                    termBusy = true
                    // The cd starts from termCwd (from the shell's own folder if that is gone), and
                    // pwd runs only if it succeeded.
                    val r = withContext(Dispatchers.IO) { terminalCd(target) }
                    // 取输出中最后一行绝对路径作为新的工作目录（仅在 cd 成功时；失败的错误行也可能以 / 开头）
                    val newDir = if (!r.ok) null else r.out.lineSequence().lastOrNull { it.trim().startsWith("/") }?.trim()
                    if (newDir != null) termCwd = newDir
                    else appendTerm(TermLine(r.out.trim().ifBlank { "cd 失败" }, TermLine.Kind.ERROR))
                    termBusy = false
                }
            }
            else -> viewModelScope.launch {
                termBusy = true
                // Every command first enters termCwd, and the command runs only if that cd
                // succeeds.
                val r = withContext(Dispatchers.IO) { terminalExec(cmd) }
                val text = r.out.trimEnd().ifBlank { "(无输出)" }
                appendTerm(TermLine(text, if (r.ok) TermLine.Kind.OUTPUT else TermLine.Kind.ERROR))
                // The exit code always gets its own INFO line, even when the output was empty.
                appendTerm(TermLine("exit ${r.code}", TermLine.Kind.INFO))
                termBusy = false
            }
        }
    }

    private fun appendTerm(line: TermLine) {
        terminal.add(line)
        // The oldest lines are dropped first, so the list never holds more than 300 entries.
        while (terminal.size > 300) terminal.removeAt(0)
    }

    fun clearTerminal() { terminal.clear() }


    /** 底部提示消费完成。 */
    fun consumeSnack() { snack = null }

    /**
     * 把用户选的 OTA 包移到 root 可读路径 /data/ota_package/：
     * 先 mv，失败回退 cp，再设置权限、属主与 SELinux 上下文。
     * 同步阻塞（120 秒超时），须在 IO 线程调用；返回暂存绝对路径，失败返回 null。
     */
    internal fun stageOtaPackage(src: File): String? {
        // The millisecond timestamp keeps successive staged files from overwriting each other.
        val target = "/data/ota_package/fentero_ota_${System.currentTimeMillis()}.zip"
        val quotedTarget = Fmt.shellQuote(target)
        val quotedSrc = Fmt.shellQuote(src.absolutePath)
        val script = """
            mkdir -p /data/ota_package 2>/dev/null
            d=$quotedTarget
            if mv $quotedSrc "${'$'}d" 2>/dev/null || cp -f $quotedSrc "${'$'}d" 2>/dev/null; then
              chmod 644 "${'$'}d" 2>/dev/null
              chown 0:0 "${'$'}d" 2>/dev/null
              restorecon "${'$'}d" 2>/dev/null
              echo "STAGED:${'$'}d"
            else
              echo "STAGEFAIL"
            fi
        """.trimIndent()
        // Success is read only from the STAGED: marker, because the script silences the errors of
        // each step.
        val out = RootShell.exec(script, 120_000L).out
        val line = out.lineSequence().firstOrNull { it.startsWith("STAGED:") }
        // For example, the output "STAGED:/data/ota_package/fentero_ota_1.zip" returns that path,
        // and a missing marker gives null.
        return line?.removePrefix("STAGED:")?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns the size the provider reports, or -1 when there is no row, no SIZE column or a null
     * size, or when the query throws.
     */
    internal fun querySize(uri: Uri): Long = runCatching {
        getApplication<Application>().contentResolver
            .query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val i = c.getColumnIndex(OpenableColumns.SIZE)
                    if (i >= 0 && !c.isNull(i)) c.getLong(i) else -1L
                } else -1L
            } ?: -1L
    }.getOrDefault(-1L)

    internal fun copyUriWithProgress(uri: Uri, dest: File, onProgress: (Float, String) -> Unit): Boolean {
        return runCatching {
            val cr = getApplication<Application>().contentResolver
            val total = querySize(uri)
            cr.openInputStream(uri)?.use { inp ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(1 shl 20)
                    var copied = 0L
                    while (true) {
                        val r = inp.read(buf); if (r < 0) break
                        out.write(buf, 0, r); copied += r
                        // With a known size, progress is a fraction: 512 KiB of 2 MiB reports
                        // 0.25. Otherwise -1 marks indeterminate progress, shown with only the
                        // copied byte count.
                        if (total > 0) onProgress((copied.toFloat() / total).coerceIn(0f, 1f), "${Fmt.bytes(copied)} / ${Fmt.bytes(total)}")
                        else onProgress(-1f, Fmt.bytes(copied))
                    }
                }
            }
            // An empty destination counts as failure, and any exception yields false.
            dest.length() > 0
        }.getOrDefault(false)
    }

    internal fun copyUri(uri: Uri, dest: File): Long {
        return runCatching {
            val cr = getApplication<Application>().contentResolver
            cr.openInputStream(uri)?.use { inp ->
                dest.outputStream().use { out -> inp.copyTo(out) }
            }
            // Returns the resulting file length, or 0 if anything throws.
            dest.length()
        }.getOrDefault(0L)
    }
}
