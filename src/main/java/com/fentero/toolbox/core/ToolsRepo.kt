/*
 * Provides root-level device utilities. Each suspend function switches to the IO dispatcher,
 * builds a shell command or a multi-line script, and runs it through RootShell.exec with its own
 * timeout. The result becomes a ShellOutcome, or raw text, whose message keeps only the tail of
 * the output. Raw-string scripts pass through sh, so § stands in for the shell's $ without
 * clashing with Kotlin string templates. Caller-supplied values are wrapped by Fmt.shellQuote, and
 * no state is shared between calls.
 */
package com.fentero.toolbox.core

import android.util.Base64
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 高级工具箱底层操作，全部经 RootShell 执行。
 */
object ToolsRepo {

    // 去除缩进，并把脚本中的 § 替换为 $
    private fun sh(script: String): String = script.trimIndent().replace('§', '$')

    // ---- 重启系列 ----
    suspend fun reboot(target: String): ShellOutcome = withContext(Dispatchers.IO) {
        // Unknown targets fall back to a plain reboot, so "foo" runs "reboot".
        val cmd = when (target) {
            "system" -> "reboot"
            "recovery" -> "reboot recovery"
            "bootloader" -> "reboot bootloader"
            "fastboot" -> "reboot fastboot"
            "poweroff" -> "reboot -p"
            "edl" -> "reboot edl"
            else -> "reboot"
        }
        val r = RootShell.exec(cmd, timeoutMs = 15_000)
        // Only the last 300 characters are kept, so long error output keeps its final lines.
        ShellOutcome(r.ok, r.out.takeLast(300))
    }

    suspend fun restartSystemUi(): ShellOutcome = withContext(Dispatchers.IO) {
        // If killall fails, pkill -f matches against the full command line instead, and 2>&1 folds
        // errors into the shown output.
        val r = RootShell.exec("killall com.android.systemui 2>&1 || pkill -f com.android.systemui 2>&1", timeoutMs = 20_000)
        // Success is always reported as true regardless of r.ok, and blank output becomes a
        // default message.
        ShellOutcome(true, r.out.takeLast(300).ifBlank { "已发送重启指令" })
    }

    suspend fun restartZygote(): ShellOutcome = withContext(Dispatchers.IO) {
        val r = RootShell.exec("setprop ctl.restart zygote 2>&1", timeoutMs = 20_000)
        ShellOutcome(r.ok, r.out.takeLast(300).ifBlank { "已请求软重启" })
    }

    suspend fun setSelinux(permissive: Boolean): ShellOutcome = withContext(Dispatchers.IO) {
        // setenforce 0 selects permissive and 1 selects enforcing.
        val mode = if (permissive) 0 else 1
        val r = RootShell.exec("setenforce $mode 2>&1; getenforce 2>/dev/null", timeoutMs = 20_000)
        // The last non-blank line is taken as getenforce's answer, since any setenforce error
        // prints before it; the state is "-" when all output is blank.
        val state = r.out.lineSequence().lastOrNull { it.trim().isNotEmpty() }?.trim() ?: "-"
        ShellOutcome(r.ok, "当前 SELinux：$state")
    }

    // ---- 存储清理 ----
    suspend fun fstrim(): ShellOutcome = withContext(Dispatchers.IO) {
        // Each mount point that exists as a directory is trimmed verbosely under a "== path =="
        // header. A failing fstrim prints a skip note rather than ending the loop.
        val script = sh("""
            for m in /data /cache /system /vendor; do
              [ -d "§m" ] || continue
              echo "== §m =="
              fstrim -v "§m" 2>&1 || echo "跳过 (不支持或只读)"
            done
        """)
        val r = RootShell.exec(script, timeoutMs = 120_000)
        // A larger 900-character tail lets several mount sections fit.
        ShellOutcome(r.ok, r.out.trim().takeLast(900))
    }

    suspend fun clearDalvik(): ShellOutcome = withContext(Dispatchers.IO) {
        val r = RootShell.exec("rm -rf /data/dalvik-cache/* 2>&1; echo DONE", timeoutMs = 120_000)
        // Success needs both r.ok and the DONE marker, because ';' makes echo run whatever rm
        // returned.
        ShellOutcome(r.ok && r.out.contains("DONE"), if (r.ok) "已清理，重启后重新生成" else r.out.takeLast(300))
    }

    suspend fun dropCaches(): ShellOutcome = withContext(Dispatchers.IO) {
        // sync runs first to flush dirty pages so that writing 3 can drop more of the page cache,
        // dentries and inodes.
        val r = RootShell.exec("sync; echo 3 > /proc/sys/vm/drop_caches; echo DONE", timeoutMs = 30_000)
        ShellOutcome(r.ok, if (r.out.contains("DONE")) "已释放系统缓存" else r.out.takeLast(300))
    }

    // ---- 无线 ADB（开关） ----
    suspend fun adbWifi(enable: Boolean): ShellOutcome = withContext(Dispatchers.IO) {
        // Enabling sets port 5555 and restarts adbd so it rereads the property, then waits a
        // second and prints wlan0's IPv4 address; disabling sets the port to -1.
        val script = if (enable) sh("""
                setprop service.adb.tcp.port 5555
                stop adbd 2>/dev/null
                start adbd 2>/dev/null
                sleep 1
                ip -4 addr show wlan0 2>/dev/null | grep 'inet ' | awk '{print §2}' | cut -d/ -f1
                """)
        else sh("""
                setprop service.adb.tcp.port -1
                stop adbd 2>/dev/null
                start adbd 2>/dev/null
                echo OFF
                """)
        val r = RootShell.exec(script, timeoutMs = 30_000)
        val ip = r.out.lineSequence().map { it.trim() }.firstOrNull { it.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")) }
        if (enable) ShellOutcome(true, if (ip != null) "无线 ADB 已开启：$ip:5555" else "已尝试开启无线 ADB")
        else ShellOutcome(true, "无线 ADB 已关闭")
    }

    // ---- 显示 ----
    suspend fun setDisplaySize(width: Int, height: Int): ShellOutcome = withContext(Dispatchers.IO) {
        // For example, 1080 and 2400 give "wm size 1080x2400".
        val r = RootShell.exec("wm size ${width}x$height 2>&1", timeoutMs = 30_000)
        ShellOutcome(r.ok, r.out.trim().takeLast(300).ifBlank { "已设置分辨率" })
    }

    suspend fun setDensity(density: Int): ShellOutcome = withContext(Dispatchers.IO) {
        val r = RootShell.exec("wm density $density 2>&1", timeoutMs = 30_000)
        ShellOutcome(r.ok, r.out.trim().takeLast(300).ifBlank { "已设置 DPI" })
    }

    suspend fun resetDisplay(): ShellOutcome = withContext(Dispatchers.IO) {
        val r = RootShell.exec("wm size reset 2>&1; wm density reset 2>&1", timeoutMs = 30_000)
        ShellOutcome(r.ok, "已恢复默认分辨率与 DPI")
    }

    // ---- 属性 ----
    suspend fun setProp(key: String, value: String): ShellOutcome = withContext(Dispatchers.IO) {
        // The key must contain only letters, digits, dots, underscores or hyphens:
        // "persist.sys.foo" passes and "a b" is rejected before any shell runs.
        if (!key.matches(Regex("[A-Za-z0-9._-]+"))) return@withContext ShellOutcome(false, "属性名不合法")
        // resetprop is used when found on PATH and setprop otherwise; a SET: marker records which
        // one succeeded, and a VALUE: line reads the property back.
        val script = sh("""
            if command -v resetprop >/dev/null 2>&1; then
              resetprop ${Fmt.shellQuote(key)} ${Fmt.shellQuote(value)} 2>&1 && echo "SET:resetprop"
            else
              setprop ${Fmt.shellQuote(key)} ${Fmt.shellQuote(value)} 2>&1 && echo "SET:setprop"
            fi
            echo "VALUE:§(getprop ${Fmt.shellQuote(key)})"
        """)
        val r = RootShell.exec(script, timeoutMs = 20_000)
        // Success comes from the SET: marker rather than the exit status, because the trailing
        // echo leaves the script's status at 0.
        val ok = r.out.lineSequence().any { it.startsWith("SET:") }
        val current = r.out.lineSequence().firstOrNull { it.startsWith("VALUE:") }?.removePrefix("VALUE:")?.trim()
        // If no VALUE: line appears, the requested value is shown instead.
        ShellOutcome(ok, if (ok) "当前值：${current ?: value}" else "修改失败：${r.out.takeLast(200)}")
    }

    // ---- 导出 + 脚本执行 ----
    suspend fun runScript(path: String): ShellOutcome = withContext(Dispatchers.IO) {
        val r = RootShell.exec("sh ${Fmt.shellQuote(path)} 2>&1", timeoutMs = 600_000)
        ShellOutcome(r.ok, r.out.trim().takeLast(2500).ifBlank { if (r.ok) "脚本执行完毕" else "脚本执行失败（退出码 ${r.code}）" })
    }

    suspend fun logcat(): String = withContext(Dispatchers.IO) {
        // -d dumps the log and exits instead of following it, and -t 1200 limits it to the most
        // recent 1200 lines.
        RootShell.exec("logcat -d -t 1200 2>&1", timeoutMs = 90_000).out.trim()
    }

    suspend fun dmesg(): String = withContext(Dispatchers.IO) {
        RootShell.exec("dmesg 2>&1 | tail -n 700", timeoutMs = 60_000).out.trim()
    }

    suspend fun exportText(prefix: String, content: String): ShellOutcome = withContext(Dispatchers.IO) {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // A prefix of "logcat" yields logcat_yyyyMMdd_HHmmss.txt under LOG_DIR.
        val path = "${Paths.LOG_DIR}/${prefix}_$stamp.txt"
        // Base64 carries arbitrary text, including quotes and newlines, into the file byte-exact,
        // and NO_WRAP keeps it a single shell argument.
        val b64 = Base64.encodeToString(content.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // Failure of mkdir or decoding exits with status 1, while a chmod failure is ignored.
        val script = sh("""
            mkdir -p ${Fmt.shellQuote(Paths.LOG_DIR)} || exit 1
            printf %s ${Fmt.shellQuote(b64)} | base64 -d > ${Fmt.shellQuote(path)} || exit 1
            chmod 644 ${Fmt.shellQuote(path)} 2>/dev/null
            echo OK
        """)
        val r = RootShell.exec(script, timeoutMs = 60_000)
        // The target path is returned even when the export fails.
        ShellOutcome(r.ok, if (r.ok) "已导出" else r.out.takeLast(300), path)
    }

    suspend fun currentUptimeAndLoad(): String = withContext(Dispatchers.IO) {
        // A "---" line separates the uptime output from the build display id.
        RootShell.exec("uptime 2>/dev/null; echo ---; getprop ro.build.display.id 2>/dev/null", timeoutMs = 15_000).out.trim()
    }
}
