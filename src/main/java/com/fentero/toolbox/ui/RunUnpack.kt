/*
 * Unpacks the selected partitions of a payload file into a new timestamped folder under
 * Paths.BASE/unpacked. After a free-space recheck it resets the unpack state, runs
 * UnpackRepo.extract on the IO dispatcher, then stores the output directory or the error message.
 * Extract callbacks update state only through handler.post.
 */
package com.fentero.toolbox.ui

import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.Paths
import com.fentero.toolbox.core.UnpackRepo

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.runUnpack(
        needBytes: Long,
        selectedParts: List<UnpackRepo.Part>,
        file: File
    ) {
        // 解压前空间复核：可用空间须不少于 needBytes + 512MB 余量；
        // needBytes 或可用空间未知（≤ 0）时跳过复核。
        val available = withContext(Dispatchers.IO) {
            // A StatFs failure yields 0, which skips the check.
            runCatching {
                android.os.StatFs(android.os.Environment.getExternalStorageDirectory().absolutePath)
                    .availableBytes
            }.getOrDefault(0L)
        }
        // Example: needing 2 GiB with 2.3 GiB free fails, as 2.5 GiB is required.
        if (available > 0L && needBytes > 0L &&
            available < needBytes + 512L * 1024L * 1024L) {
            unpackError = "存储空间不足：预计需要 ${Fmt.bytes(needBytes)}"
            return
        }
        val fileName = unpackName
        val base = fileName.substringBeforeLast('.')
        // Characters other than letters, digits, dot, underscore or hyphen become underscores,
        // capped at 40; an empty base such as from ".zip" becomes payload.
        val safeBase = base.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").take(40).ifBlank { "payload" }
        val datePart = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.US).format(java.util.Date())
        val outDir = "${Paths.BASE}/unpacked/${safeBase}_$datePart"
        val names = selectedParts.map { it.name }
        // Clear earlier output, error and log so none shows during this run.
        unpackRunning = true
        unpackProgress = 0f
        unpackStage = "启动 payload-dumper-go…"
        unpackOutput = null
        unpackError = null
        unpackLog.clear()
        val outcome = withContext(Dispatchers.IO) {
            UnpackRepo.extract(
                file = file,
                parts = unpackParts,
                selected = names,
                outputDir = outDir,
                onProgress = { p, st ->
                    handler.post {
                        unpackProgress = p
                        if (st.isNotBlank()) unpackStage = st
                    }
                },
                onLine = { line ->
                    handler.post {
                        // The log keeps the newest 200 lines.
                        if (unpackLog.size >= 200) unpackLog.removeAt(0)
                        unpackLog.add(line)
                    }
                }
            )
        }
        unpackRunning = false
        if (outcome.ok) {
            unpackProgress = 1f
            unpackOutput = outcome.outputDir
            unpackStage = "解包完成：${selectedParts.size} 个分区"
        } else {
            unpackError = outcome.message
        }
    }
