/*
 * Manages root-manager modules by running shell scripts through RootShell on the IO dispatcher.
 * list runs listScript, which prints one pipe-delimited "M|" line per module directory, and parses
 * each line into a ModuleInfo, sorted by lowercase name. setEnabled and remove act on the dir path
 * each ModuleInfo carries. install passes a zip to whichever manager command line tool is found.
 * Each of these three returns a ShellOutcome holding a short message or the tail of the shell
 * output.
 */
package com.fentero.toolbox.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Magisk/KernelSU 模块管理。启用/禁用写 /data/adb/modules/<dir>/disable 标记，
 * 删除直接移除模块目录，均在重启后生效。安装调用 magisk/ksud/apd 的命令行。
 */
object ModuleRepo {
    // 脚本里用 § 代替 shell 的 $，避免与 Kotlin 字符串模板冲突；最后再把 § 换回 $。
    internal fun sh(body: String): String = body.trimIndent().replace('§', '$')

    /**
     * Pipes are stripped from prop values so each echoed line splits into exactly nine fields. A
     * module without an id falls back to its directory name, and one without a name falls back to
     * its id.
     */
    internal val listScript: String = sh("""
        for d in /data/adb/modules/*; do
          [ -d "§d" ] || continue
          p="§d/module.prop"
          id=§(sed -n 's/^id=//p' "§p" 2>/dev/null | head -n1 | tr -d '|')
          name=§(sed -n 's/^name=//p' "§p" 2>/dev/null | head -n1 | tr -d '|')
          ver=§(sed -n 's/^version=//p' "§p" 2>/dev/null | head -n1 | tr -d '|')
          auth=§(sed -n 's/^author=//p' "§p" 2>/dev/null | head -n1 | tr -d '|')
          [ -n "§id" ] || id=§{d##*/}
          [ -n "§name" ] || name="§id"
          dis=0; [ -e "§d/disable" ] && dis=1
          rem=0; [ -e "§d/remove" ] && rem=1
          upd=0; [ -e "§d/update" ] && upd=1
          echo "M|§d|§id|§name|§ver|§auth|§dis|§rem|§upd"
        done
        """)

    suspend fun list(): List<ModuleInfo> = withContext(Dispatchers.IO) {
        // Without root the script is never run and an empty list is returned.
        if (!RootShell.granted) return@withContext emptyList()
        RootShell.exec(listScript, 30_000L).out.lineSequence().mapNotNull { line ->
            if (!line.startsWith("M|")) return@mapNotNull null
            val f = line.split('|')
            // For example "M|/data/adb/modules/x|x|X|1.0|a|0|0|1" gives nine fields and
            // updatePending true; a line with any other field count is skipped.
            if (f.size != 9) return@mapNotNull null
            ModuleInfo(
                dir = f[1], id = f[2], name = f[3], version = f[4], author = f[5],
                disabled = f[6] == "1", removePending = f[7] == "1", updatePending = f[8] == "1",
            )
        }.sortedBy { it.name.lowercase() }.toList()
    }

    /** 切换启用/禁用（写/删 disable 标记，重启生效）。 */
    suspend fun setEnabled(module: ModuleInfo, enabled: Boolean): ShellOutcome =
        withContext(Dispatchers.IO) {
            // The path is shell-quoted before being placed in the command.
            val cmd = if (enabled) "rm -f ${Fmt.shellQuote(module.dir + "/disable")}"
                      else "touch ${Fmt.shellQuote(module.dir + "/disable")}"
            val r = RootShell.exec(cmd, 20_000L)
            ShellOutcome(r.ok, if (r.ok) "重启后生效" else r.out.takeLast(200))
        }

    /** 删除模块目录（重启后生效）。 */
    suspend fun remove(module: ModuleInfo): ShellOutcome = withContext(Dispatchers.IO) {
        val r = RootShell.exec("rm -rf ${Fmt.shellQuote(module.dir)}", 30_000L)
        ShellOutcome(r.ok, if (r.ok) "已删除，重启后生效" else r.out.takeLast(200))
    }

    /** 安装外部模块 zip（复用管理器 CLI）。 */
    suspend fun install(zipPath: String): ShellOutcome = withContext(Dispatchers.IO) {
        val script = sh("""
            zip=${Fmt.shellQuote(zipPath)}
            if command -v magisk >/dev/null 2>&1; then
              magisk --install-module "§zip" 2>&1
            elif command -v ksud >/dev/null 2>&1; then
              ksud module install "§zip" 2>&1
            elif command -v apd >/dev/null 2>&1; then
              apd module install "§zip" 2>&1
            else
              echo "FAILED:未找到可用的模块安装器"
              exit 1
            fi
            """)
        val r = RootShell.exec(script, 180_000L)
        val tail = r.out.trim()
        // A successful exit alone is not enough: output containing "failed" in any letter case,
        // such as a zero exit that prints "Installation failed", is reported as a failure.
        if (r.ok && !tail.contains("failed", true) && !tail.contains("FAILED:")) {
            ShellOutcome(true, tail.takeLast(600).ifBlank { "模块已安装，重启后生效" })
        } else {
            ShellOutcome(false, tail.takeLast(600).ifBlank { "安装失败" })
        }
    }
}
