/*
 * Backs the root toolbox screens: a terminal whose lines live in a Compose state list, plus
 * helpers that copy user-picked content URIs into files and move an OTA zip into /data/ota_package
 * as root. Terminal input goes through terminalRun, which launches work on viewModelScope, runs
 * RootShell.exec on the IO dispatcher and appends results through appendTerm. Each command is
 * bracketed by setTermBusy(true) and setTermBusy(false), and the busy flag is checked on entry.
 * The copy helpers and stageOtaPackage block on I/O, so callers must run them off the main thread.
 */
package com.fentero.toolbox.ui

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.fentero.toolbox.core.Fmt
import com.fentero.toolbox.core.RootShell
import com.fentero.toolbox.core.TermLine
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    // ── 终端：交互式 shell（持久工作目录，cd 生效）───────────────
    private val terminal = mutableStateListOf<TermLine>()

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
                    setTermBusy(true)
                    // pwd runs only if cd succeeded, and cd's own stdout is discarded so it cannot
                    // be mistaken for the new path.
                    val r = withContext(Dispatchers.IO) { RootShell.exec("cd ${Fmt.shellQuote(target)} >/dev/null && pwd") }
                    // 取输出中最后一行绝对路径作为新的工作目录
                    val newDir = r.out.lineSequence().lastOrNull { it.trim().startsWith("/") }?.trim()
                    if (newDir != null) setTermCwd(newDir)
                    else appendTerm(TermLine(r.out.trim().ifBlank { "cd 失败" }, TermLine.Kind.ERROR))
                    setTermBusy(false)
                }
            }
            else -> viewModelScope.launch {
                setTermBusy(true)
                // Every command first enters termCwd, and the command runs only if that cd
                // succeeds.
                val r = withContext(Dispatchers.IO) { RootShell.exec("cd ${Fmt.shellQuote(termCwd)} && ($cmd)") }
                val text = r.out.trimEnd().ifBlank { "(无输出)" }
                appendTerm(TermLine(text, if (r.ok) TermLine.Kind.OUTPUT else TermLine.Kind.ERROR))
                // The exit code always gets its own INFO line, even when the output was empty.
                appendTerm(TermLine("exit ${r.code}", TermLine.Kind.INFO))
                setTermBusy(false)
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
    fun consumeSnack() { setSnack(null) }

    /**
     * 把用户选的 OTA 包移到 root 可读路径 /data/ota_package/：
     * 先 mv，失败回退 cp，再设置权限、属主与 SELinux 上下文。
     * 同步阻塞（120 秒超时），须在 IO 线程调用；返回暂存绝对路径，失败返回 null。
     */
    internal fun stageOtaPackage(src: File): String? {
        // The millisecond timestamp keeps successive staged files from overwriting each other.
        val target = "/data/ota_package/fentero_ota_${System.currentTimeMillis()}.zip"
        val tq = Fmt.shellQuote(target)
        val sq = Fmt.shellQuote(src.absolutePath)
        val script = """
            mkdir -p /data/ota_package 2>/dev/null
            d=$tq
            if mv $sq "${'$'}d" 2>/dev/null || cp -f ${Fmt.shellQuote(src.absolutePath)} "${'$'}d" 2>/dev/null; then
              chmod 644 "${'$'}d" 2>/dev/null
              chown 0:0 "${'$'}d" 2>/dev/null
              restorecon "${'$'}d" 2>/dev/null
              echo "STAGED:${'$'}d"
            else
              echo "STAGEFAIL"
            fi
        """.trimIndent().replace('\u00A7', '$')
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

    private companion object {
    }
}
