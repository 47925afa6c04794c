/*
 * Copies executables bundled as assets into app storage, installs them as root under one shared
 * directory, and runs them through the root shell. A name goes into the ready set only after
 * ensure finds it staged or installs it; later ensure calls then return early with no shell work.
 * run does not check that set itself, so callers call ensure first.
 */
package com.fentero.toolbox.core

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Binary toolkit extracted from the app's assets and staged at [DIR].
 *
 * Each asset binary is copied into app storage, then installed, chmod'd and SELinux-restored
 * inside a single su call. Names that were installed successfully are remembered for the process.
 */
object BinaryTools {

    private const val DIR = "/data/local/tmp/fentero"
    /**
     * Process-wide set of names known to be staged; nothing in this object removes entries.
     */
    private val ready: MutableSet<String> = LinkedHashSet()

    fun path(name: String) = "$DIR/$name"

    /**
     * Extract + stage [name] from assets. Returns true when /data/local/tmp/fentero/<name> is
     * present and executable. Idempotent: skips binaries that are already staged.
     */
    suspend fun ensure(context: Context, name: String, minSize: Long = 100_000): Boolean =
        withContext(Dispatchers.IO) {
            // Without root nothing can be staged, so this fails early even for names already
            // cached.
            if (!RootShell.granted) return@withContext false
            if (name in ready) return@withContext true
            val target = path(name)

            // Already staged (idempotent re-run) — single test instead of a full reinstall.
            val present = RootShell.exec("test -x ${Fmt.shellQuote(target)} && echo OK", 8000).out.contains("OK")
            if (present) { ready.add(name); return@withContext true }

            // Stage into app-internal storage first, then install as root in one shot.
            val staged = File(context.filesDir, name)
            // Re-copy when missing or too short. With the default limit, a truncated 40_000-byte
            // file is overwritten, and an asset that fails to open is swallowed by runCatching.
            if (!staged.exists() || staged.length() < minSize) {
                runCatching {
                    context.assets.open(name).use { input ->
                        staged.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
            // Also rejects assets that really are smaller than minSize, so small binaries need a
            // lower minSize.
            if (staged.length() < minSize) return@withContext false
            staged.setExecutable(true)

            // Single consolidated su call: install -> chmod -> restorecon, then report OK.
            val consolidated = RootShell.exec(
                """
                mkdir -p ${Fmt.shellQuote(DIR)}
                cp -f ${Fmt.shellQuote(staged.absolutePath)} ${Fmt.shellQuote(target)} || exit 1
                chmod 755 ${Fmt.shellQuote(target)} || exit 1
                restorecon ${Fmt.shellQuote(target)} 2>/dev/null
                echo OK
                """.trimIndent(),
                timeoutMs = 120_000,
            )
            // Only the echoed OK marks success. A failing cp or chmod exits before it, while
            // restorecon errors are ignored.
            val ok = consolidated.out.contains("OK")
            if (ok) ready.add(name)
            ok
        }

    /**
     * Run a staged binary under su and stream combined output. [args] is appended after the binary
     * path; pass shell-quoted tokens. [cwd] is prepended as `cd <cwd> &&`. stderr is merged.
     */
    suspend fun run(
        name: String,
        args: String,
        cwd: String? = null,
        timeoutMs: Long = 120_000,
        onLine: ((String) -> Unit)? = null,
    ): RootShell.Result = withContext(Dispatchers.IO) {
        val cmd = buildString {
            // Because of &&, a failing cd stops the binary from running.
            if (!cwd.isNullOrBlank()) append("cd ${Fmt.shellQuote(cwd)} && ")
            append(Fmt.shellQuote(path(name)))
            // args is inserted as is, so its quoting is the caller's job.
            if (args.isNotBlank()) append(' ').append(args)
            append(" 2>&1")
        }
        RootShell.exec(cmd, timeoutMs, onLine)
    }
}
