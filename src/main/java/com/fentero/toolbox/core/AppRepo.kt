/*
 * Lists installed apps and runs root shell commands that freeze, stop, clear, uninstall or copy a
 * package's APK. Each suspend method moves to the IO dispatcher, quotes the package name with
 * Fmt.shellQuote before building a command, and returns a ShellOutcome with a short message.
 * Success is judged either from RootShell's exit status or by searching the command output for
 * keywords.
 */
package com.fentero.toolbox.core

import android.content.Context
import android.content.pm.ApplicationInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 应用管理：列表、冻结/解冻、强制停止、清数据、卸载、提取 APK。
 * 有 root 时用 `pm list packages -d` 一次性取停用集合，再用系统 API 取元信息。
 */
class AppRepo(private val context: Context) {

    suspend fun list(): List<AppEntry> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val root = RootShell.granted
        // Without root no disabled set is queried, so every app is reported as enabled.
        val disabled = if (root) disabledPackages() else emptySet()
        val apps = pm.getInstalledPackages(0).mapNotNull { pi ->
            val ai = pi.applicationInfo ?: return@mapNotNull null
            val label = runCatching { pm.getApplicationLabel(ai).toString() }
                .getOrElse { pi.packageName }
            AppEntry(
                pkg = pi.packageName,
                label = label,
                system = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0,
                enabled = pi.packageName !in disabled,
                versionName = pi.versionName ?: "-",
            )
        }
        // Booleans sort false first, so user apps come before system apps, each group ordered by
        // lowercased label.
        apps.sortedWith(compareBy({ it.system }, { it.label.lowercase() }))
    }

    /** (root) 已停用包集合。 */
    private fun disabledPackages(): Set<String> =
        RootShell.exec("pm list packages -d", 30000).out.lineSequence()
            .filter { it.startsWith("package:") }
            .map { it.removePrefix("package:").trim() }
            .toSet()

    suspend fun freeze(pkg: String, freeze: Boolean): ShellOutcome = withContext(Dispatchers.IO) {
        val q = Fmt.shellQuote(pkg)
        // The shell tries disable-user first and only runs pm disable if it fails; 2>&1 folds
        // errors into the output that is checked below.
        val cmd = if (freeze) "pm disable-user --user 0 $q 2>&1 || pm disable $q 2>&1"
        else "pm enable $q 2>&1"
        val r = RootShell.exec(cmd, 30000)
        val s = r.out.trim()
        // Success is read from the output text, not the exit status, because of the fallback
        // chain.
        val ok = s.contains("new state", true) || s.contains("success", true)
        // Only the last 300 characters are kept; an empty output gets a default message.
        ShellOutcome(ok, s.takeLast(300).ifBlank { if (ok) "完成" else "操作失败" })
    }

    suspend fun forceStop(pkg: String): ShellOutcome = withContext(Dispatchers.IO) {
        val r = RootShell.exec("am force-stop ${Fmt.shellQuote(pkg)} 2>&1", 20000)
        ShellOutcome(r.ok, if (r.ok) "已停止" else r.out.takeLast(300))
    }

    suspend fun clearData(pkg: String): ShellOutcome = withContext(Dispatchers.IO) {
        val r = RootShell.exec("pm clear ${Fmt.shellQuote(pkg)} 2>&1", 60000)
        val ok = r.out.contains("success", true)
        ShellOutcome(ok, r.out.trim().takeLast(300))
    }

    suspend fun uninstallForUser(pkg: String): ShellOutcome = withContext(Dispatchers.IO) {
        // 仅对用户 0 卸载（--user 0）
        val r = RootShell.exec("pm uninstall --user 0 ${Fmt.shellQuote(pkg)} 2>&1", 60000)
        val ok = r.out.contains("success", true)
        ShellOutcome(ok, r.out.trim().takeLast(300))
    }

    /**
     * 提取应用 APK：从 `pm path` 取安装路径后复制到 Paths.APK_DIR，
     * 文件名采用 `应用名_包名.apk`。
     */
    suspend fun extractApk(app: AppEntry): ShellOutcome = withContext(Dispatchers.IO) {
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // "My App!" becomes "My_App_"; an empty label falls back to the package's last segment,
        // e.g. "foo" from "com.example.foo".
        val safe = app.label.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").take(40)
            .ifBlank { app.pkg.substringAfterLast('.') }
        val dst = "${Paths.APK_DIR}/${safe}_${app.pkg}.apk"
        // ${'$'} emits a literal $ so the shell expands p; head -n1 takes the first path line, and
        // cut keeps the part after "package:".
        val cmd = """
            mkdir -p ${Fmt.shellQuote(Paths.APK_DIR)} || exit 1
            p=${'$'}(pm path ${Fmt.shellQuote(app.pkg)} 2>/dev/null | head -n1 | cut -d: -f2)
            [ -n "${'$'}p" ] || { echo "FAILED:找不到 APK 路径"; exit 1; }
            cp -f "${'$'}p" ${Fmt.shellQuote(dst)} || exit 1
            chmod 644 ${Fmt.shellQuote(dst)} 2>/dev/null
            echo OK
        """.trimIndent().replace('§', '$')
        val r = RootShell.exec(cmd, 120000)
        // Both a zero exit and the echoed OK are required, and dst is returned so the caller knows
        // where the file went.
        if (r.ok && r.out.contains("OK")) ShellOutcome(true, "已提取", dst)
        else ShellOutcome(false, r.out.takeLast(300).ifBlank { "提取失败" })
    }
}
