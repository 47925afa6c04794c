/*
 * Runs device-maintenance actions for the UI. Each public method launches a coroutine in
 * viewModelScope, runs a helper on Dispatchers.IO, and reports the resulting ShellOutcome after
 * switching back to the launching context, as either a snackbar message or a LogPayload result
 * dialog. Longer jobs set op to an Operation with progress -1f while they run and reset it to null
 * afterwards. Several entry points return early while op is non-null, so a second such job cannot
 * start. Actions that change a list reload that list once the result is known.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.AppEntry
import com.fentero.toolbox.core.BackupFile
import com.fentero.toolbox.core.LogPayload
import com.fentero.toolbox.core.ModuleInfo
import com.fentero.toolbox.core.Operation
import com.fentero.toolbox.core.ShellOutcome
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {

    fun deleteBackup(file: BackupFile) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { deleteBackupFile(file) }
            // A blank message is replaced by a fixed fallback text chosen by r.ok. The reload runs
            // on both success and failure.
            setSnack(r.message.ifBlank { if (r.ok) "已删除" else "删除失败" })
            loadBackups()
        }
    }

    fun toggleModule(module: ModuleInfo, enabled: Boolean) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { toggleModuleState(module, enabled) }
            setSnack(r.message.ifBlank { if (r.ok) "已切换" else "操作失败" })
            loadModules()
        }
    }

    fun removeModule(module: ModuleInfo) {
        // Returns without doing anything while another operation is in progress.
        if (op != null) return
        viewModelScope.launch {
            op = Operation("删除模块", module.name, -1f)
            val r = withContext(Dispatchers.IO) { removeModuleFiles(module) }
            op = null
            setSnack(r.message.ifBlank { if (r.ok) "已删除" else "删除失败" })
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
            val copied = withContext(Dispatchers.IO) { copyModuleZip(uri, stage) }
            // A copy count of zero or less means nothing usable was read. The installer is
            // skipped, and the staging file and op are cleaned up before returning.
            if (copied <= 0) {
                stage.delete()
                op = null
                setSnack("无法读取模块包")
                return@launch
            }
            op = Operation("安装模块", "正在调用安装器…", -1f)
            val r = withContext(Dispatchers.IO) { runInstaller(stage) }
            // The staging file is removed whatever the installer returned. The installer output
            // always goes to the result dialog, with a title chosen by r.ok.
            stage.delete()
            op = null
            setToolResult(LogPayload(if (r.ok) "模块已安装" else "安装失败", r.message))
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
            val r = withContext(Dispatchers.IO) { runAppAction(action, getApplication(), app) }
            op = null
            // A successful extraction shows r.path in the dialog. A failed one shows at most the
            // first 180 characters of the message.
            if (action == AppAction.EXTRACT) {
                if (r.ok) setToolResult(LogPayload("APK 已提取", "位置：\n${r.path}"))
                else setSnack(r.message.take(180))
            } else {
                setSnack(r.message.ifBlank { if (r.ok) "完成" else "失败" })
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
            val r = withContext(Dispatchers.IO) { block() }
            op = null
            // A 111-character message opens the dialog, while a 110-character one still goes to
            // the snackbar.
            if (r.message.length > 110) setToolResult(LogPayload(title, r.message))
            else setSnack(r.message.ifBlank { if (r.ok) "完成" else "失败" })
        }
    }

    /**
     * Each wrapper supplies only a title and the work block, so all of them silently do nothing
     * while op is set.
     */
    fun reboot(target: String) = tool("重启") { rebootTarget(target) }
    fun restartSystemUi() = tool("重启 SystemUI") { restartSystemUiProcess() }
    fun restartZygote() = tool("软重启 Zygote") { restartZygoteProcess() }
    fun setSelinux(permissive: Boolean) = tool("切换 SELinux") { setSelinuxMode(permissive) }
    fun fstrim() = tool("TRIM 闪存") { runFstrim() }
    fun clearDalvik() = tool("清理 Dalvik 缓存") { clearDalvikCache() }
    fun dropCaches() = tool("释放内存缓存") { dropMemoryCaches() }
    fun toggleAdbWifi(enable: Boolean) = tool("无线 ADB") { setAdbWifi(enable) }
    fun setDisplay(width: Int, height: Int) = tool("修改分辨率") { setDisplaySize(width, height) }
    fun setDensity(dpi: Int) = tool("修改 DPI") { setDisplayDensity(dpi) }
    fun resetDisplay() = tool("恢复显示设置") { resetDisplayConfig() }
}
