/*
 * Runs every file operation as a root shell script through RootShell. Each path is passed through
 * Fmt.shellQuote and put in a shell variable before use. Success is judged by scanning the output
 * for marker words such as ERROR:, TOOLARGE, SIZE:, EXISTS:, FAIL:, OK or DONE rather than by exit
 * codes, so the scripts and the parsing must keep these markers in step. The suspend methods run
 * on Dispatchers.IO and report through ListResult, TextResult or ShellOutcome with a readable
 * message instead of throwing.
 */
package com.fentero.toolbox.core

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ROOT 文件管理器。全部走 su 操作任意路径；本层只负责执行并返回可读结果。 */
object FileManagerRepo {

    /**
     * One parsed stat line; list turns any field that fails to parse as a number into 0.
     */
    data class FileItem(
        val name: String,
        val path: String,          // 绝对路径
        val isDir: Boolean,
        val size: Long,            // 字节
        val mode: String,          // 八进制权限位
        val uid: Int, val gid: Int,
        val modified: Long,        // 秒
        val type: String,          // stat %F 给出的文件类型
    ) {
        /**
         * Matches the %F text without regard to case, so "symbolic link" counts; stat is not told
         * to follow links, so isDir stays false for a link to a directory.
         */
        fun isSymlink() = type.contains("link", true)
        /**
         * A name with no dot gives an empty string, and ".bashrc" gives "bashrc".
         */
        val extension get() = name.substringAfterLast('.', "").lowercase()
    }

    /**
     * When error is null, an empty items list means nothing was listed; entries whose stat failed
     * are silently dropped.
     */
    data class ListResult(val items: List<FileItem> = emptyList(), val error: String? = null)

    /** 读出目录下全部条目（showHidden 为 false 时跳过隐藏文件）。用 stat -c 拿精确类型/权限/UID。 */
    suspend fun list(dir: String, showHidden: Boolean = true): ListResult =
        withContext(Dispatchers.IO) {
            /**
             * Without root no script is sent at all.
             */
            if (!RootShell.granted) return@withContext ListResult(error = "未获得 Root 权限")
            /**
             * A blank dir lists "/".
             */
            val safeDir = if (dir.isBlank()) "/" else dir
            // %s 大小, %a 八进制权限位, %u 用户ID, %g 用户组ID, %Y 修改时间(秒), %F 文件类型, %n 路径
            val r = RootShell.exec(
                """
                d=${Fmt.shellQuote(safeDir)}
                [ -d "${'$'}d" ] || { echo "ERROR:目录不存在或不可访问"; exit 1; }
                for f in "${'$'}d"/* "${'$'}d"/.[!.]* "${'$'}d"/..?*; do
                  [ -e "${'$'}f" ] || [ -L "${'$'}f" ] || continue
                  stat -c '%s|%a|%u|%g|%Y|%F|%n' "${'$'}f" 2>/dev/null
                done
                """.trimIndent(), timeoutMs = 30_000
            )
            /**
             * The three globs cover plain names, dot names other than . and .., and names starting
             * with two dots. A glob that matches nothing stays literal and is dropped by the -e
             * test, while -L keeps broken links.
             */
            if (r.out.startsWith("ERROR:")) return@withContext ListResult(error = r.out.substringAfter("ERROR:").trim())
            /**
             * limit = 7 keeps any '|' inside the path in the last field: "10|644|0|0|5|regular
             * file|/x/a|b" gives seven parts with the path "/x/a|b". Lines with fewer fields are
             * skipped.
             */
            val items = r.out.lineSequence().mapNotNull { line ->
                val p = line.split('|', limit = 7); if (p.size != 7) return@mapNotNull null
                val size = p[0].toLongOrNull() ?: 0L
                val mode = p[1]; val uid = p[2].toIntOrNull() ?: 0
                val gid = p[3].toIntOrNull() ?: 0; val mt = p[4].toLongOrNull() ?: 0L
                val type = p[5]; val full = p[6]
                // Uses the last path segment; ifBlank keeps the whole path when it ends in '/'.
                val name = full.substringAfterLast('/').ifBlank { full }
                if (name == "." || name == "..") return@mapNotNull null
                // Hidden here means only a leading dot.
                if (!showHidden && name.startsWith(".")) return@mapNotNull null
                FileItem(name, full, type.contains("directory", true), size, mode, uid, gid, mt, type)
            }.toList()
            ListResult(items)
        }

    /** 读文本文件，限 2MB；二进制返回提示。 */
    suspend fun readText(path: String, maxBytes: Int = 256 * 1024): TextResult =
        withContext(Dispatchers.IO) {
            if (!RootShell.granted) return@withContext TextResult(error = "未获得 Root 权限")
            val r = RootShell.exec(
                """
                p=${Fmt.shellQuote(path)}
                [ -f "${'$'}p" ] || { echo "ERROR:不是文件"; exit 1; }
                s=${'$'}(stat -c %s "${'$'}p" 2>/dev/null || echo 0)
                echo "SIZE:${'$'}s"
                [ "${'$'}s" -le 2097152 ] || { echo "TOOLARGE"; exit 2; }
                base64 "${'$'}p" 2>/dev/null
                """.trimIndent(), timeoutMs = 60_000
            )
            // TOOLARGE is checked first because the script prints it after SIZE:. Files over
            // 2097152 bytes never reach base64.
            if (r.out.contains("TOOLARGE")) return@withContext TextResult(error = "文件大于 2 MB，请用导出或命令行处理")
            if (r.out.contains("ERROR:")) return@withContext TextResult(error = r.out.substringAfter("ERROR:").trim())
            // The base64 tool wraps its output, so every non-SIZE line is joined back into one
            // string before decoding.
            val lines = r.out.lineSequence().toList()
            val sizeLine = lines.firstOrNull { it.startsWith("SIZE:") }
            // Falls back to 0 when the SIZE: line is missing or not a number.
            val realSize = sizeLine?.removePrefix("SIZE:")?.trim()?.toLongOrNull() ?: 0L
            val b64 = lines.filterNot { it.startsWith("SIZE:") }.joinToString("").trim()
            // An empty file yields empty text, not an error.
            if (b64.isBlank()) return@withContext TextResult(text = "")
            val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()
                ?: return@withContext TextResult(error = "读取内容失败")
            // 简单二进制检测：含 NUL 字节视为二进制
            if (bytes.any { it.toInt() == 0 }) return@withContext TextResult(error = "这是二进制文件，不能用文本编辑器打开")
            // String decoding replaces invalid UTF-8 sequences instead of failing.
            val text = String(bytes, Charsets.UTF_8)
            // Text is cut to maxBytes characters. truncated is also set when stat reported more
            // bytes than were decoded. For example, 300000 bytes with the default 262144 gives
            // truncated true.
            TextResult(if (bytes.size > maxBytes) text.take(maxBytes) else text,
                truncated = bytes.size > maxBytes || realSize > bytes.size)
        }

    /**
     * Exactly one of text or error is set by readText.
     */
    data class TextResult(val text: String? = null, val error: String? = null, val truncated: Boolean = false)

    suspend fun writeText(path: String, content: String): ShellOutcome = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext ShellOutcome(false, "未获得 Root 权限")
        /**
         * The 256 KB limit counts UTF-8 bytes, not characters.
         */
        val bytes = content.toByteArray(Charsets.UTF_8)
        if (bytes.size > 256 * 1024) return@withContext ShellOutcome(false, "内容超过 256 KB，暂不支持保存")
        /**
         * NO_WRAP keeps the payload on one line, so it stays a single quoted shell word. The shell
         * redirect then replaces the target's contents.
         */
        val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
        val q = Fmt.shellQuote(path)
        val r = RootShell.exec(
            """
            p=$q
            printf %s ${Fmt.shellQuote(b64)} | base64 -d > "${'$'}p" || exit 1
            echo OK
            """.trimIndent(), timeoutMs = 60_000
        )
        /**
         * OK is echoed only after the pipe succeeds; otherwise the last 300 characters of output
         * become the message.
         */
        val saved = r.ok && r.out.contains("OK")
        ShellOutcome(saved, if (saved) "已保存" else r.out.takeLast(300))
    }
    /** 删除一组路径（文件或目录递归）。 */
    suspend fun delete(paths: List<String>): ShellOutcome = withContext(Dispatchers.IO) {
        if (paths.isEmpty()) return@withContext ShellOutcome(false, "没有选择")
        // All paths go to a single rm call, each quoted separately.
        val args = paths.joinToString(" ") { Fmt.shellQuote(it) }
        val r = RootShell.exec("rm -rf $args 2>&1 && echo DONE", timeoutMs = 120_000)
        // The message counts the paths passed in; on failure it is rm's own output.
        ShellOutcome(r.out.contains("DONE"), if (r.out.contains("DONE")) "已删除 ${paths.size} 项" else r.out.takeLast(200))
    }

    /** 复制文件/目录到目标目录。 */
    suspend fun copy(paths: List<String>, destDir: String): ShellOutcome = withContext(Dispatchers.IO) {
        if (paths.isEmpty()) return@withContext ShellOutcome(false, "没有选择")
        val d = Fmt.shellQuote(destDir)
        // The destination is checked once; if the check fails, the script exits before any copy
        // and DONE never appears.
        val sb = StringBuilder("d=").append(d).append("\n[ -d \"${'$'}d\" ] || { echo \"ERROR:目标目录不存在\"; exit 1; }\n")
        for (p in paths) {
            val sq = Fmt.shellQuote(p)
            sb.append("s=").append(sq).append("\n")
            sb.append("n=${'$'}{s##*/}\nt=\"${'$'}d/${'$'}n\"\n")
            // 同名冲突：不覆盖，回报冲突
            sb.append("[ -e \"${'$'}t\" ] && echo \"EXISTS:${'$'}t\"\n")
            // A failing cp prints FAIL: with the source so it can be counted, and the script goes
            // on to the next path.
            sb.append("[ -e \"${'$'}t\" ] || cp -r \"${'$'}s\" \"${'$'}t\" || echo \"FAIL:${'$'}s\"\n")
        }
        sb.append("echo DONE\n")
        // The long timeout allows for large recursive copies.
        val r = RootShell.exec(sb.toString(), timeoutMs = 600_000)
        val conflicts = r.out.lineSequence().count { it.startsWith("EXISTS:") }
        val fails = r.out.lineSequence().count { it.startsWith("FAIL:") }
        when {
            // Missing DONE means the script stopped early, for example at the destination check,
            // so the tail of the output is shown. If there are both conflicts and failures, the
            // failure count is reported.
            !r.out.contains("DONE") -> ShellOutcome(false, r.out.takeLast(300))
            conflicts > 0 && fails == 0 -> ShellOutcome(false, "有 $conflicts 项同名文件，已跳过")
            fails > 0 -> ShellOutcome(false, "$fails 项复制失败")
            else -> ShellOutcome(true, "已复制 ${paths.size} 项")
        }
    }

    /** 用 mv 移动文件/目录到目标目录。 */
    suspend fun move(paths: List<String>, destDir: String): ShellOutcome = withContext(Dispatchers.IO) {
        if (paths.isEmpty()) return@withContext ShellOutcome(false, "没有选择")
        val d = Fmt.shellQuote(destDir)
        val sb = StringBuilder("d=").append(d).append("\n[ -d \"${'$'}d\" ] || { echo \"ERROR:目标目录不存在\"; exit 1; }\n")
        for (p in paths) {
            val sq = Fmt.shellQuote(p)
            sb.append("s=").append(sq).append("\n")
            // The target keeps the source's last path segment.
            sb.append("n=${'$'}{s##*/}\nt=\"${'$'}d/${'$'}n\"\n")
            sb.append("[ -e \"${'$'}t\" ] && echo \"EXISTS:${'$'}t\"\n")
            // Same conflict and FAIL: markers as copy, so the same counting applies.
            sb.append("[ -e \"${'$'}t\" ] || mv \"${'$'}s\" \"${'$'}t\" || echo \"FAIL:${'$'}s\"\n")
        }
        sb.append("echo DONE\n")
        val r = RootShell.exec(sb.toString(), timeoutMs = 600_000)
        val conflicts = r.out.lineSequence().count { it.startsWith("EXISTS:") }
        val fails = r.out.lineSequence().count { it.startsWith("FAIL:") }
        when {
            // Order matters: an early stop is checked first, then conflicts without failures, then
            // failures.
            !r.out.contains("DONE") -> ShellOutcome(false, r.out.takeLast(300))
            conflicts > 0 && fails == 0 -> ShellOutcome(false, "有 $conflicts 项同名，已跳过")
            fails > 0 -> ShellOutcome(false, "$fails 项移动失败")
            else -> ShellOutcome(true, "已移动 ${paths.size} 项")
        }
    }

    /**
     * mkdir -p also creates missing parents and does not fail if the folder already exists.
     */
    suspend fun mkdir(parent: String, name: String): ShellOutcome = withContext(Dispatchers.IO) {
        val p = "$parent/$name"
        val r = RootShell.exec("mkdir -p ${Fmt.shellQuote(p)} 2>&1 && echo DONE", timeoutMs = 30_000)
        ShellOutcome(r.out.contains("DONE"), if (r.out.contains("DONE")) "已创建文件夹" else r.out.takeLast(200))
    }

    suspend fun createFile(parent: String, name: String): ShellOutcome = withContext(Dispatchers.IO) {
        val p = "$parent/$name"
        // touch creates an empty file, or only updates the time of an existing one.
        val r = RootShell.exec("touch ${Fmt.shellQuote(p)} 2>&1 && echo DONE", timeoutMs = 30_000)
        ShellOutcome(r.out.contains("DONE"), if (r.out.contains("DONE")) "已创建文件" else r.out.takeLast(200))
    }

    suspend fun rename(path: String, newName: String): ShellOutcome = withContext(Dispatchers.IO) {
        // The new name is joined to the old parent: "/sdcard/a.txt" with "b.txt" gives
        // "/sdcard/b.txt".
        val parent = path.substringBeforeLast('/', "/")
        val np = "$parent/$newName"
        // As copy and move, a name that is taken by another entry is not overwritten.
        val (sq, nq) = Fmt.shellQuote(path) to Fmt.shellQuote(np)
        val r = RootShell.exec(
            "if [ -e $nq ] && [ ! $sq -ef $nq ]; then echo 同名文件已存在; else mv $sq $nq 2>&1 && echo DONE; fi",
            timeoutMs = 30_000,
        )
        ShellOutcome(r.out.contains("DONE"), if (r.out.contains("DONE")) "已重命名" else r.out.takeLast(200))
    }

    /** 修改权限。mode 须为 3 或 4 位八进制串，如 "755" 或 "0644"。 */
    suspend fun chmod(path: String, mode: String): ShellOutcome = withContext(Dispatchers.IO) {
        // Only 3 or 4 octal digits pass, which is why mode can be placed unquoted in the command.
        if (!mode.matches(Regex("[0-7]{3,4}"))) return@withContext ShellOutcome(false, "权限格式应为 755 或 0644")
        val r = RootShell.exec("chmod $mode ${Fmt.shellQuote(path)} 2>&1 && echo DONE", timeoutMs = 20_000)
        ShellOutcome(r.out.contains("DONE"), if (r.out.contains("DONE")) "权限已修改" else r.out.takeLast(200))
    }

    /** 生成条目的详细信息文本（大小/类型/UGID/mtime/可读）。 */
    fun describe(item: FileItem): String {
        // Builds one line per field, using Fmt to render the size and modified time.
        val sb = StringBuilder()
        sb.appendLine("名称: ${item.name}")
        sb.appendLine("路径: ${item.path}")
        sb.appendLine("类型: ${item.type}")
        sb.appendLine("大小: ${Fmt.bytes(item.size)} (${item.size} 字节)")
        sb.appendLine("权限: ${item.mode}")
        sb.appendLine("UID/GID: ${item.uid}/${item.gid}")
        sb.appendLine("修改时间: ${Fmt.date(item.modified)}")
        sb.append("可读: ${if (item.mode.length >= 2) "见权限位" else "未知"}")
        return sb.toString()
    }
}
