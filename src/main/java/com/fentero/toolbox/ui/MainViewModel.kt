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
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.fentero.toolbox.core.AppRepo
import com.fentero.toolbox.core.DeviceSnapshot
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.core.TermLine
import com.fentero.toolbox.core.UsbFastboot
import kotlinx.coroutines.Job
import java.io.File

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
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null whenever no ticker coroutine is held.
     */
    private var tickerJob: Job? = null
    private var initialized = false

    // ---- 设备 ----
    var device by mutableStateOf<DeviceSnapshot?>(null); private set
    var root by mutableStateOf<RootResult?>(null); private set
    var partitions by mutableStateOf<List<PartitionItem>>(emptyList()); private set
    /**
     * The loading flags start false and stay separate from the lists, so an empty list can mean
     * either not loaded or genuinely empty.
     */
    var partitionsLoading by mutableStateOf(false); private set
    var backups by mutableStateOf<List<BackupRecord>>(emptyList()); private set
    var modules by mutableStateOf<List<ModuleInfo>>(emptyList()); private set
    var apps by mutableStateOf<List<AppInfoItem>>(emptyList()); private set
    var appsLoading by mutableStateOf(false); private set
    var properties by mutableStateOf<List<SystemProperty>>(emptyList()); private set
    var op by mutableStateOf<Operation?>(null); private set
    /**
     * A null snack means there is no message waiting to be shown.
     */
    var snack by mutableStateOf<String?>(null); private set
    var toolResult by mutableStateOf<ToolResult?>(null); private set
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
    var otaStatus by mutableStateOf<OtaStatus?>(null); private set
    var otaPackage by mutableStateOf<CachedFile?>(null); private set
    var otaInspecting by mutableStateOf(false); private set
    var otaRunning by mutableStateOf(false); private set
    /**
     * Progress values start at 0f, and the matching stage strings start empty before any run.
     */
    var otaProgress by mutableStateOf(0f); private set
    var otaStage by mutableStateOf(""); private set
    var otaDone by mutableStateOf(false); private set
    var otaError by mutableStateOf<String?>(null); private set
    /**
     * Each long-running tool keeps its own log list, so output from one screen never mixes into
     * another.
     */
    val otaLog = mutableStateListOf<String>()

    // ---- 分区提取 ----
    var unpackFile by mutableStateOf<CachedFile?>(null); private set
    var unpackName by mutableStateOf(""); private set
    var unpackParts by mutableStateOf<List<String>>(emptyList()); private set
    /**
     * Selections are held as Sets, so choosing the same partition twice leaves a single entry.
     */
    var unpackSelected by mutableStateOf<Set<String>>(emptySet()); private set
    var unpackLoading by mutableStateOf(false); private set
    var unpackRunning by mutableStateOf(false); private set
    var unpackProgress by mutableStateOf(0f); private set
    var unpackStage by mutableStateOf(""); private set
    /**
     * The Output and Error pairs are nullable, so null on both means no result has been produced
     * yet.
     */
    var unpackOutput by mutableStateOf<String?>(null); private set
    var unpackError by mutableStateOf<String?>(null); private set
    val unpackLog = mutableStateListOf<String>()

    // ---- 分区合并 ----
    var deviceProfile by mutableStateOf<DeviceProfile?>(null); private set
    var superFile by mutableStateOf<CachedFile?>(null); private set
    var superFileName by mutableStateOf(""); private set
    var superInfo by mutableStateOf<SuperInfo?>(null); private set
    var superSelected by mutableStateOf<Set<String>>(emptySet()); private set
    var superBusy by mutableStateOf(false); private set
    var superProgress by mutableStateOf(0f); private set
    var superStage by mutableStateOf(""); private set
    var superOutput by mutableStateOf<String?>(null); private set
    var superError by mutableStateOf<String?>(null); private set
    val superLog = mutableStateListOf<String>()

    // ---- 打包镜像 ----
    var packImages by mutableStateOf<List<WorkImage>>(emptyList()); private set
    var packBusy by mutableStateOf(false); private set
    var packProgress by mutableStateOf(0f); private set
    var packStage by mutableStateOf(""); private set
    var packOutput by mutableStateOf<String?>(null); private set
    var packError by mutableStateOf<String?>(null); private set
    /**
     * Packing defaults to the group name "main", with the A/B, VAB and sparse options all off.
     */
    var packGroup by mutableStateOf("main"); private set
    var packAb by mutableStateOf(false); private set
    var packVab by mutableStateOf(false); private set
    var packSparse by mutableStateOf(false); private set
    val packLog = mutableStateListOf<String>()

    // ---- boot ----
    var bootWorkDir by mutableStateOf<File?>(null); private set
    var bootImageName by mutableStateOf(""); private set
    var bootFiles by mutableStateOf<List<WorkImage>>(emptyList()); private set
    var bootBusy by mutableStateOf(false); private set
    var bootMessage by mutableStateOf(""); private set
    var bootOutput by mutableStateOf<String?>(null); private set
    var bootError by mutableStateOf<String?>(null); private set
    val bootLog = mutableStateListOf<String>()

    // ---- sparse 转换 ----
    var sparseFile by mutableStateOf<CachedFile?>(null); private set
    var sparseFileName by mutableStateOf(""); private set
    /**
     * Starts false until a chosen file has been examined.
     */
    var sparseIsSparse by mutableStateOf(false); private set
    var sparseBusy by mutableStateOf(false); private set
    var sparseProgress by mutableStateOf(0f); private set
    var sparseStage by mutableStateOf(""); private set
    var sparseOutput by mutableStateOf<String?>(null); private set
    var sparseError by mutableStateOf<String?>(null); private set

    // ---- fastboot 刷写 ----
    var flashImages by mutableStateOf<List<WorkImage>>(emptyList()); private set
    var flashBusy by mutableStateOf(false); private set
    var flashProgress by mutableStateOf(0f); private set
    var flashStage by mutableStateOf(""); private set
    var flashOutput by mutableStateOf<String?>(null); private set
    var flashError by mutableStateOf<String?>(null); private set
    /**
     * Flashing defaults to both slots.
     */
    var flashDoubleSlot by mutableStateOf(true); private set

    // ---- 缓存/杂项 ----
    var cacheSize by mutableStateOf(0L); private set
    /**
     * Output location starts at Paths.BASE and can only be replaced from inside this class.
     */
    var outputBase by mutableStateOf(Paths.BASE); private set

    // ---- 文件管理器 ----
    var fmPath by mutableStateOf("/sdcard"); private set
    var fmItems by mutableStateOf<List<FileItem>>(emptyList()); private set
    var fmLoading by mutableStateOf(false); private set
    var fmError by mutableStateOf<String?>(null); private set
    var fmShowHidden by mutableStateOf(false); private set
    var fmSelected by mutableStateOf<Set<String>>(emptySet()); private set
    /**
     * The clipboard list works together with fmClipCut, which says whether the clipped items were
     * cut or copied.
     */
    var fmClipboard by mutableStateOf<List<FileItem>>(emptyList()); private set
    var fmClipCut by mutableStateOf(false); private set
    var fmEditorPath by mutableStateOf<String?>(null); private set
    var fmEditorText by mutableStateOf(""); private set
    var fmEditorOriginal by mutableStateOf(""); private set
    var fmEditorLoading by mutableStateOf(false); private set
    var fmEditorError by mutableStateOf<String?>(null); private set
    /**
     * The editor keeps its path, current text, loaded text, loading and error state, and a
     * truncation flag as independent values.
     */
    var fmEditorTruncated by mutableStateOf(false); private set

    // ---- APK 详情 ----
    var apkDetails by mutableStateOf<ApkDetails?>(null); private set
    var apkBusy by mutableStateOf(false); private set
    var apkError by mutableStateOf<String?>(null); private set
    var apkPreview by mutableStateOf<ApkPreview?>(null); private set

    // ---- 模块中心 ----
    var remoteModules by mutableStateOf<List<RemoteModuleItem>>(emptyList()); private set
    var moduleSearchBusy by mutableStateOf(false); private set
    var moduleSearchError by mutableStateOf<String?>(null); private set
    var moduleInstallBusy by mutableStateOf(false); private set

    // ---- USB fastboot ----
    var usbDevices by mutableStateOf<List<UsbDeviceInfo>>(emptyList()); private set
    var usbConnectedName by mutableStateOf<String?>(null); private set
    /**
     * Private but still snapshot state, so a change to it invalidates any composition that reads
     * it inside this class.
     */
    private var usbConnectedKey by mutableStateOf<String?>(null)
    var usbVars by mutableStateOf<List<Pair<String, String>>>(emptyList()); private set
    /**
     * Declared var, unlike the other log lists, although it holds the same kind of snapshot list.
     */
    var usbLog = mutableStateListOf<String>()
    var usbImage by mutableStateOf<CachedFile?>(null); private set
    var usbImageName by mutableStateOf(""); private set
    var usbPartition by mutableStateOf("boot"); private set
    var usbBusy by mutableStateOf(false); private set
    var usbProgress by mutableStateOf(0f); private set
    var usbError by mutableStateOf<String?>(null); private set
    /**
     * Plain fields, not Compose state, so changing the session, pending device or registration
     * flag never triggers recomposition.
     */
    private var usbSession: UsbFastboot.Session? = null
    private var pendingUsbDevice: android.hardware.usb.UsbDevice? = null
    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so registration state has to be tracked.
     */
    private var usbReceiverRegistered = false

    // ---- 压缩包 ----
    var archiveFile by mutableStateOf<CachedFile?>(null); private set
    var archiveName by mutableStateOf(""); private set
    var archiveType by mutableStateOf(""); private set
    var archiveBusy by mutableStateOf(false); private set
    var archiveProgress by mutableStateOf(0f); private set
    var archiveStage by mutableStateOf(""); private set
    var archiveOutput by mutableStateOf<String?>(null); private set
    var archiveError by mutableStateOf<String?>(null); private set

    /**
     * One receiver handles three actions: the permission reply and the platform's attach and
     * detach broadcasts.
     */
    private val usbReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context?, intent: Intent?) {
            // A null intent yields a null action that matches no branch, so it is ignored.
            when (intent?.action) {
                ACTION_USB_PERMISSION -> {
                    val device = deviceFromIntent(intent)
                    // Connects only when the grant extra is true and a device could be read. A
                    // missing extra defaults to false and counts as a denial.
                    if (intent.getBooleanExtra(android.hardware.usb.UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
                        connectUsb(device)
                    } else {
                        // On denial, or when no device is present, the user is told and the list
                        // is reloaded so it reflects what is still attached.
                        setSnack("USB 授权被拒绝")
                        refreshUsbDevices()
                    }
                }
                // Attach and detach are handled the same way, by reloading the device list.
                android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED,
                android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED -> {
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
}
