/*
 * Holds Compose-observable screen state and drives the loaders behind it. init runs once, shows a
 * root-request operation, then either refreshes everything or loads only a basic device snapshot.
 * Each loader launches on viewModelScope, runs its blocking call on Dispatchers.IO and publishes
 * the result through a setter once that call returns.
 */
package com.fentero.toolbox.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.Operation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Only the first init call starts the receiver setup and the root check, because nothing in
     * this class resets this flag.
     */
    private var initialized = false

    var archiveType by mutableStateOf("")
        private set
    var archiveBusy by mutableStateOf(false)
        private set
    /**
     * Progress and stage have internal setters, so other code in the module can update them while
     * the other archive fields stay private.
     */
    var archiveProgress by mutableStateOf(0f)
        internal set
    var archiveStage by mutableStateOf("")
        internal set
    var archiveOutput by mutableStateOf("")
        private set
    var archiveError by mutableStateOf("")
        private set

    fun init() {
        if (initialized) return
        initialized = true
        ensureUsbReceiver()
        viewModelScope.launch {
            setOp(Operation("请求 Root 权限", "请在超级用户弹窗中点击「允许」", -1f))
            val granted = withContext(Dispatchers.IO) { checkRootGranted() }
            val info = withContext(Dispatchers.IO) { loadRootInfo() }
            setRoot(info)
            setOp(null)
            if (granted) refreshAll()
            else {
                // Without root only the basic device information can be read
                setDevice(withContext(Dispatchers.IO) { snapshotForRoot(getApplication<Application>(), info) })
                setSnack("未获得 Root 权限：仅能查看基础信息")
            }
        }
    }

    fun requestRootAgain() {
        // While any operation is showing, this call does nothing, so a second root prompt is never
        // started on top of a running one.
        if (op != null) return
        viewModelScope.launch {
            setOp(Operation("重新请求 Root", "请在超级用户弹窗中允许", -1f))
            val granted = withContext(Dispatchers.IO) { requestRootGranted() }
            val info = withContext(Dispatchers.IO) { reloadRootInfo() }
            setRoot(info)
            setOp(null)
            if (granted) refreshAll()
            else setSnack("仍未获得 Root 权限")
        }
    }

    fun refreshAll() {
        viewModelScope.launch {
            // Cached root info is reused; otherwise it is loaded and stored through setRoot before
            // the snapshot uses it.
            val info = root ?: withContext(Dispatchers.IO) { loadRootInfo() }.also { setRoot(it) }
            setDevice(withContext(Dispatchers.IO) { refreshSnapshot(getApplication<Application>(), info) })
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
            val r = root ?: return@launch
            setDevice(withContext(Dispatchers.IO) { deviceSnapshot(getApplication<Application>(), r) })
        }
    }

    fun loadPartitions() {
        if (partitionsLoading) return
        viewModelScope.launch {
            setPartitionsLoading(true)
            val list = withContext(Dispatchers.IO) { loadPartitionList() }
            setPartitions(list)
            setPartitionsLoading(false)
        }
    }

    fun loadBackups() {
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { loadBackupFiles() }
            setBackups(list)
        }
    }

    fun loadModules() {
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { loadModuleList() }
            setModules(list)
            // Module availability is checked only after the list is published.
            val installed = withContext(Dispatchers.IO) { checkInstalledModules() }
            setInstalledModulesAvailable(installed)
        }
    }

}
