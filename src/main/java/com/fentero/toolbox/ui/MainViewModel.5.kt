/*
 * Coordinates the app's root-dependent jobs and publishes their state to the UI: ROOT detection,
 * loading the app list and device properties, partition backup, flashing a picked image, and
 * restoring a backup. Shell work goes through `repo` on `Dispatchers.IO`, and results come back on
 * the view model's scope into Compose state or `StateFlow`s. `op` is shared by every long job as a
 * busy marker. `backup`, `backupCritical`, `flash` and `restore` each return early while it is
 * set, set it while working, and clear it before posting a `snack` message.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.BackupFile
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.Partition
import com.fentero.toolbox.core.PartitionMeta
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/** ROOT status as discovered at startup. */
enum class RootStatus { Unknown, Checking, Granted, Missing }

/**
 * Holds the app's UI state: ROOT status, the running operation (op dialog),
 * snackbar text, backups, the app list and device properties, and starts
 * backup/restore and flashing jobs.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Sets the permit count of both semaphores below.
     */
    val maxParallel = 5

    /**
     * The repository is handed `appendLog`, so its shell activity can reach this view model's log.
     */
    val repo = ShellRepository(application, ::appendLog)

    /**
     * Starts as `Unknown`; only `refreshRootState` changes it, through `Checking` to `Granted` or
     * `Missing`.
     */
    private val _rootStatus = MutableStateFlow(RootStatus.Unknown)
    val rootStatus = _rootStatus.asStateFlow()

    private val _console = MutableStateFlow<List<String>>(emptyList())
    val console = _console.asStateFlow()

    /**
     * Non-null means a job is showing its dialog; the setter is public, unlike the other UI
     * fields.
     */
    var op by mutableStateOf<Operation?>(null)

    var snack by mutableStateOf<String?>(null)
        private set

    private val _backups = MutableStateFlow<List<BackupFile>>(emptyList())
    val backups = _backups.asStateFlow()

    var apps by mutableStateOf<List<AppEntry>>(emptyList())
        private set

    var appsLoading by mutableStateOf(false)
        private set

    // Device properties as key/value pairs.
    var properties by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set

    /**
     * Keyed by a `String` and holding `Long` values; not touched by the methods shown.
     */
    private val partitionSize = HashMap<String, Long>()
    private val probeSem = Semaphore(maxParallel)
    private val backupSem = Semaphore(maxParallel)

    // ---------- root detection ----------
    /**
     * Re-check ROOT by running the real validation ([isRoot] = `su -c id` → uid=0).
     * A bare `su` binary on disk isn't enough: presence alone would make us claim
     * "granted" while every later check fails.
     */
    fun refreshRootState(silent: Boolean = false) {
        viewModelScope.launch {
            val current = _rootStatus.value
            // `Checking` is shown on every non-silent call, but a silent re-check shows it only
            // while the status is still `Unknown`. For example, a silent retry from `Missing`
            // keeps showing `Missing` until the new result lands.
            if (!silent || current == RootStatus.Unknown) {
                _rootStatus.value = RootStatus.Checking
                if (verbose) log("刷新 ROOT 状态(使用 su 实测校验)…")
            }

            val granted = withContext(Dispatchers.IO) {
                // Only re-run the validation here, without repo.prepareRoot().
                repo.isRoot()
            }
            val new = if (granted) RootStatus.Granted else RootStatus.Missing

            // This compares against the value before it is overwritten. After a non-silent call
            // that value is `Checking`, so the line is always logged. A silent `Missing`→`Missing`
            // re-check with `verbose` off logs nothing.
            if (verbose || _rootStatus.value != new) {
                log("ROOT 状态：" + when (new) {
                    RootStatus.Granted -> "已识别"
                    RootStatus.Missing -> "未识别"
                    else -> "未知"
                })
            }

            // Always assign: updates the initial Unknown and also reflects a new grant on silent re-checks.
            _rootStatus.value = new
        }
    }

    /**
     * Probe ROOT on launch and, while it isn't granted, re-check silently
     * after 1.5 s and again after a further 6 s.
     */
    fun probeOnLaunch() {
        // The delays suspend only this coroutine and end with `viewModelScope`; the second retry
        // runs only if the first still left the status short of `Granted`.
        viewModelScope.launch {
            refreshRootState()
            if (_rootStatus.value != RootStatus.Granted) {
                delay(1500)
                refreshRootState(silent = true)
                if (_rootStatus.value != RootStatus.Granted) {
                    delay(6000)
                    refreshRootState(silent = true)
                }
            }
        }
    }

    // ---------- apps ----------
    fun loadApps(force: Boolean = false) {
        // Skips the call while a load is running, and reuses the cached list unless `force` is
        // true.
        if (appsLoading) return
        if (!force && apps.isNotEmpty()) return
        viewModelScope.launch {
            appsLoading = true
            apps = withContext(Dispatchers.IO) { repo.loadAppList() }
            appsLoading = false
        }
    }

    fun loadProperties() {
        viewModelScope.launch {
            properties = withContext(Dispatchers.IO) { repo.readProperties() }
        }
    }

    // ---------- backup ----------
    fun backup(partition: Partition) {
        if (op != null) return
        viewModelScope.launch {
            op = Operation("备份 ${partition.name}", "准备写入备份文件…", -1f)
            val outcome = withContext(Dispatchers.IO) { repo.runBackup(partition) }
            op = null
            if (outcome.ok) {
                // Shows only the file name after the last '/', or nothing if the outcome has no
                // path, then refreshes the backup list.
                snack = "备份完成：" + (outcome.path?.substringAfterLast('/') ?: "")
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
            var ok = 0
            // Backups run one at a time and stop at the first failure. The list is still reloaded
            // then, because earlier targets were already written.
            for ((i, p) in targets.withIndex()) {
                val r = withContext(Dispatchers.IO) { repo.runCriticalBackup(p, i, targets) }
                if (!r.ok) {
                    op = null
                    snack = "备份 ${p.name} 失败：" + r.message.take(120)
                    loadBackups()
                    return@launch
                }
                ok++
            }
            op = null
            // `ok` equals `targets.size` here, since any failure returns before this line.
            snack = "已备份 $ok 个关键分区"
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
            val raw = withContext(Dispatchers.IO) { copyImageToCache(uri, f) }
            // Covers the -1 case; the file may already exist, so it is deleted before giving up.
            if (raw <= 0) {
                f.delete()
                op = null
                snack = "无法读取镜像文件"
                return@launch
            }
            op = Operation("刷写 ${partition.name}", "写入中，请勿断电", 0f)
            // The byte count from the copy is passed along with the file.
            val res = withContext(Dispatchers.IO) { repo.writeImage(partition, f, raw) }
            // The temporary copy is removed whatever `writeImage` returned.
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
            val res = withContext(Dispatchers.IO) { repo.restoreImage(partition, file) }
            op = null
            // Failure text is cut to 200 characters, as in `flash`.
            snack = if (res.ok) "已恢复 ${partition.name}"
            else "恢复失败：" + res.message.take(200)
        }
    }

}
