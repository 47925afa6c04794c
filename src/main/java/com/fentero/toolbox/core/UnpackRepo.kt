/*
 * Runs an external payload-dumping binary under root. ensureTool stages the binary at a fixed
 * executable path. list parses the binary's partition listing. extract runs it for the chosen
 * partitions and turns each "name: percent" output line into size-weighted overall progress. All
 * three need RootShell.granted, and list and extract call TOOL_PATH directly, so ensureTool must
 * succeed first. cancel kills any process whose command line contains TOOL_PATH.
 */
package com.fentero.toolbox.core

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * payload-dumper-go wrapper. The binary ships in assets (extracted to the
 * app dir once) and is copied into /data/local/tmp for execution under root.
 * The binary's "name: percent" output lines are turned into overall progress.
 */
object UnpackRepo {

    /**
     * sizeKb is the number the listing prints after the name; extract uses it only as a progress
     * weight.
     */
    data class Part(val name: String, val sizeKb: Long)

    data class ListResult(val parts: List<Part> = emptyList(), val error: String? = null)

    data class Outcome(val ok: Boolean, val message: String, val outputDir: String? = null)

    private const val TOOL_DIR = "/data/local/tmp/fentero"
    private const val TOOL_PATH = "$TOOL_DIR/payload-dumper-go"

    /**
     * Ensure the payload-dumper binary is in /data/local/tmp and runnable.
     */
    suspend fun ensureTool(context: Context): Boolean = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext false
        // Skips staging when the binary is already executable at TOOL_PATH.
        val ready = RootShell.exec("test -x ${Fmt.shellQuote(TOOL_PATH)} && echo OK", 10_000).out.contains("OK")
        if (ready) return@withContext true
        val local = File(context.filesDir, "payload-dumper-go")
        // A local copy under 5,000,000 bytes counts as missing or truncated and is copied again
        // from assets. A failed copy is swallowed here and caught by the size check below.
        if (!local.exists() || local.length() < 5_000_000) {
            runCatching {
                context.assets.open("payload-dumper-go").use { input -> local.outputStream().use { input.copyTo(it) } }
            }
        }
        if (local.length() < 5_000_000) return@withContext false
        // Each step exits on failure, so "OK" is printed only after both cp and chmod succeed;
        // restorecon errors are ignored.
        RootShell.exec(
            """
            mkdir -p ${Fmt.shellQuote(TOOL_DIR)}
            cp -f ${Fmt.shellQuote(local.absolutePath)} ${Fmt.shellQuote(TOOL_PATH)} || exit 1
            chmod 755 ${Fmt.shellQuote(TOOL_PATH)} || exit 1
            restorecon ${Fmt.shellQuote(TOOL_PATH)} 2>/dev/null
            echo OK
        """.trimIndent(),
            120_000,
        ).out.contains("OK")
    }

    /** List the partition names available in a payload.bin / OTA zip. */
    suspend fun list(file: File): ListResult = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext ListResult(error = "未获得 Root 权限")
        val res = RootShell.exec("${Fmt.shellQuote(TOOL_PATH)} -m -l ${Fmt.shellQuote(file.absolutePath)} 2>&1", 180_000)
        // Each line is split at its last colon, so "system: 1048576" gives name "system" and size
        // 1048576. Lines with a non-numeric tail, or with a name outside letters, digits,
        // underscore, dot and dash, are dropped.
        val parts = res.out.lineSequence().mapNotNull { line ->
            val idx = line.lastIndexOf(':')
            if (idx <= 0) null else {
                val name = line.substring(0, idx).trim()
                val size = line.substring(idx + 1).trim().toLongOrNull() ?: return@mapNotNull null
                if (!name.matches(Regex("[A-Za-z0-9_.-]+"))) null else Part(name, size)
            }
        }.toList()
        // When nothing parses, the error is the last 600 characters of the tool output, or a fixed
        // message if that is blank.
        if (parts.isEmpty()) return@withContext ListResult(
            error = res.out.takeLast(600).ifBlank { "没有读到分区，可能不是有效的 OTA / payload.bin" },
        )
        ListResult(parts = parts)
    }

    /** Dump the selected partitions to a custom output directory. Call [cancel] to abort. */
    suspend fun extract(
        file: File,
        parts: List<Part>,
        selected: List<String>,
        outputDir: String,
        onProgress: (progress: Float, detail: String) -> Unit,
        onLine: (String) -> Unit,
    ): Outcome = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext Outcome(false, "未获得 Root 权限")
        if (selected.isEmpty()) return@withContext Outcome(false, "没有选择分区")

        val sizes = parts.filter { it.name in selected }.associate { it.name to it.sizeKb.toDouble() }
        // Progress is weighted by the selected parts' sizes. For example, with selected parts a=300
        // and b=100, a at 100% and b at 0%, done is 300 of a total of 400, giving 0.75.
        val total = sizes.values.sum().coerceAtLeast(1.0)
        val per = mutableMapOf<String, Int>()

        // All selected names go into one quoted, comma-joined -p argument.
        val partArg = " -p ${Fmt.shellQuote(selected.joinToString(","))}"
        val script = buildString {
            append("mkdir -p ${Fmt.shellQuote(outputDir)} || exit 1\n")
            append("${Fmt.shellQuote(TOOL_PATH)} -m -o ${Fmt.shellQuote(outputDir)}$partArg ${Fmt.shellQuote(file.absolutePath)} 2>&1")
        }
        val res = RootShell.exec(script, 7_200_000, { line ->
            onLine(line)
            val idx = line.lastIndexOf(':')
            if (idx > 0) {
                val name = line.substring(0, idx).trim()
                val p = line.substring(idx + 1).trim().toIntOrNull()
                if (p != null && selected.contains(name)) {
                    // per holds the latest percent for each partition, clamped to 0..100, so
                    // progress is recomputed from every part's last report.
                    per[name] = p.coerceIn(0, 100)
                    val done = if (total > 0) sizes.entries.sumOf { (k, v) -> v * (per[k] ?: 0) / 100.0 }
                    else selected.count { (per[it] ?: 0) >= 100 }.toDouble()
                    val ratio = if (total > 0) done / total else done / selected.size
                    onProgress(ratio.toFloat().coerceIn(0f, 1f), "$name $p%")
                }
            }
        })
        val out = res.out.trim()
        // A timeout is reported before the exit status is checked.
        if (res.timedOut) return@withContext Outcome(false, "解包超时")
        if (!res.ok) {
            // On failure, the message is the output lines mentioning Error or Hint (any case).
            // Otherwise it is the last 800 characters, and then a fixed message.
            val err = out.lineSequence().filter { it.contains("Error", true) || it.contains("Hint", true) }.joinToString("\n")
                .ifBlank { out.takeLast(800).ifBlank { "解包失败" } }
            return@withContext Outcome(false, err)
        }
        Outcome(true, "解包完成", outputDir)
    }

    /** Abort an in-flight extraction. */
    suspend fun cancel(): ShellOutcome = withContext(Dispatchers.IO) {
        // The trailing echo makes the script's exit status come from echo rather than from pkill,
        // which fails when no process matches.
        val res = RootShell.exec(
            "pkill -f ${Fmt.shellQuote(TOOL_PATH)} 2>/dev/null; echo DONE",
            15_000,
        )
        ShellOutcome(res.ok, "已取消解包")
    }
}
