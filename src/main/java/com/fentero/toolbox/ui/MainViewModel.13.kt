package com.fentero.toolbox.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.ArchiveRepo
import com.fentero.toolbox.core.FileManagerRepo
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the archive-extraction and file-manager state for the UI; each action flips busy or
 * loading flags, runs repository work on Dispatchers.IO, then writes results and snack messages
 * back.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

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
                // The callback passes progress updates straight into archiveProgress while
                // extraction runs.
                ArchiveRepo.extract(file, outDir) { p -> archiveProgress = p }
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
                ArchiveRepo.publishToDownloads(getApplication(), outDir, baseName, stamp)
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
                FileManagerRepo.list(path, fmShowHidden)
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
                FileManagerRepo.paste(paths, fmPath, cut)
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
                FileManagerRepo.delete(paths)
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
                FileManagerRepo.mkdir(fmPath, name)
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
                FileManagerRepo.createFile(fmPath, name)
            }
            snack = result.message
            fmLoad()
        }
    }
}
