/*
 * The app's root shell. Each exec starts `su` (found on PATH) with no arguments, writes the script
 * to its stdin and closes it, so every call runs in a fresh shell; stdout and stderr come back
 * merged, line by line to onLine as they arrive. A script that outlives its timeout is killed
 * together with its child processes. Calls are independent and may run concurrently.
 */
package com.fentero.toolbox.core

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object RootShell {
    /** 最近一次 request 是否确认拿到 uid 0。 */
    @Volatile
    var granted: Boolean = false
        private set

    /** ok 表示退出码为 0；timedOut 时进程已被结束。 */
    data class Result(val out: String, val ok: Boolean, val code: Int, val timedOut: Boolean)

    /** 请求 Root：在 su 下执行 `id -u`，输出为 0 才算授权。 */
    fun request(timeoutMs: Long): Boolean {
        val r = exec("id -u", timeoutMs)
        granted = r.ok && r.out.trim() == "0"
        return granted
    }

    fun exec(cmd: String, timeoutMs: Long = 60_000, onLine: ((String) -> Unit)? = null): Result {
        val p = try {
            ProcessBuilder("su").redirectErrorStream(true).start()
        } catch (e: Exception) {
            return Result(e.message ?: "无法启动 su", false, -1, false)
        }
        val out = StringBuffer()
        val reader = thread(isDaemon = true, name = "RootShell-out") {
            runCatching {
                p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                    out.append(line).append('\n')
                    onLine?.invoke(line)
                }
            }
        }
        // A script that exits before reading all of its input closes the pipe; that is not an error.
        runCatching { p.outputStream.writer(Charsets.UTF_8).use { it.write(cmd); it.write("\n") } }
        val deadline = System.currentTimeMillis() + timeoutMs
        val finished = p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        if (!finished) {
            // Children are collected before su dies, since orphans are no longer its descendants.
            // su (here the shell itself) dies first, so a script waiting on a child runs no further
            // line when that child is killed.
            val children = runCatching { p.descendants().toList() }.getOrDefault(emptyList())
            p.destroyForcibly().waitFor()
            children.forEach { it.destroyForcibly() }
            reader.join(2_000)
        } else {
            // Output from a background child that keeps the pipe open is read until the deadline.
            reader.join((deadline - System.currentTimeMillis()).coerceAtLeast(1))
        }
        val code = if (finished) p.exitValue() else -1
        return Result(out.toString(), finished && code == 0, code, !finished)
    }
}
