/*
 * Copies a chosen boot image into a timestamped workshop directory as root, unpacks it with
 * magiskboot, and later repacks it from that directory into a new image. unpack and repack both
 * need root and a ready magiskboot binary, run magiskboot with the work directory as its working
 * directory, stream its output to onLine and return an Outcome. repack expects the workDir
 * returned by unpack plus the image file name relative to it. listFiles supplies the directory
 * listing attached to outcomes.
 */
package com.fentero.toolbox.core

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BootRepo {

    /**
     * Result of an operation: workDir is kept even on failure, output holds the repacked image
     * path, and files is the (name, size) listing.
     */
    data class Outcome(val ok: Boolean, val message: String,
                       val workDir: String? = null,
                       val output: String? = null,
                       val files: List<Pair<String, Long>> = emptyList())

    /** 将所选镜像复制到工作目录并解包（magiskboot unpack）。 */
    suspend fun unpack(context: Context, source: File, displayName: String,
                       onLine: (String) -> Unit): Outcome = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext Outcome(false, "未获得 Root 权限")
        if (!BinaryTools.ensure(context, "magiskboot", 500_000L)) {
            return@withContext Outcome(false, "magiskboot 准备失败")
        }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        /**
         * Characters outside letters, digits, dot, underscore and hyphen become underscores, so
         * "my boot (1).img" becomes "my_boot__1_.img"; the fallback only applies to an empty name.
         */
        val safe = displayName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "boot.img" }
        val workDir = "${Paths.BASE}/workshop/boot_$stamp"

        // 准备目录并将源文件复制进去
        val prep = RootShell.exec(
            "mkdir -p ${Fmt.shellQuote(workDir)} && " +
                "cp -f ${Fmt.shellQuote(source.absolutePath)} " +
                "${Fmt.shellQuote("$workDir/$safe")} && echo OK", timeoutMs = 30_000)
        /**
         * The echo runs only if both mkdir and cp succeed, so a missing OK means a failure; the
         * last 400 characters of output become the message.
         */
        if (!prep.out.contains("OK")) {
            return@withContext Outcome(false, prep.out.takeLast(400))
        }
        val res = BinaryTools.run("magiskboot", "unpack ${Fmt.shellQuote(safe)}",
            cwd = workDir, timeoutMs = 300_000, onLine = onLine)
        if (!res.ok) {
            // A failed unpack still returns the directory and its listing so that partial output
            // can be inspected.
            return@withContext Outcome(false,
                res.out.takeLast(900).ifBlank { "解包失败" }, workDir, files = listFiles(workDir))
        }
        Outcome(true, "已解包到 $workDir", workDir, files = listFiles(workDir))
    }

    /** 对已解包的工作目录执行 `magiskboot repack` 生成新镜像。 */
    suspend fun repack(context: Context, workDir: String, imageName: String,
                       onLine: (String) -> Unit): Outcome = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext Outcome(false, "未获得 Root 权限")
        if (!BinaryTools.ensure(context, "magiskboot", 500_000L)) {
            return@withContext Outcome(false, "magiskboot 准备失败")
        }
        // imageName 为相对工作目录的文件名
        val testImg = RootShell.exec("test -f ${Fmt.shellQuote("$workDir/$imageName")} && echo OK",
            timeoutMs = 10_000)
        if (!testImg.out.contains("OK")) {
            return@withContext Outcome(false, "原镜像不在工作目录：$imageName")
        }
        // "boot.img" and "boot" both give "new_boot.img".
        val outName = "new_${imageName.removeSuffix(".img")}.img"
        // 在解包目录内执行 magiskboot repack
        val res = BinaryTools.run("magiskboot",
            "repack ${Fmt.shellQuote(imageName)} ${Fmt.shellQuote(outName)}",
            cwd = workDir, timeoutMs = 600_000, onLine = onLine)
        val outPath = "$workDir/$outName"
        val made = RootShell.exec("test -f ${Fmt.shellQuote(outPath)} && echo OK", timeoutMs = 10_000)
        // Success requires both a good exit from magiskboot and an output file that exists.
        if (!res.ok || !made.out.contains("OK")) {
            return@withContext Outcome(false,
                res.out.takeLast(900).ifBlank { "重新打包失败" }, workDir)
        }
        Outcome(true, "已生成 $outName", workDir, outPath, listFiles(workDir))
    }

    /** 列出工作目录文件 (名称, 大小)，按名称排序。 */
    suspend fun listFiles(workDir: String): List<Pair<String, Long>> = withContext(Dispatchers.IO) {
        val r = RootShell.exec(
            """
            for f in ${Fmt.shellQuote(workDir)}/*; do
              [ -f "${'$'}f" ] || continue
              stat -c '%n|%s' "${'$'}f" 2>/dev/null
            done
            """.trimIndent(), timeoutMs = 20_000
        )
        r.out.lineSequence().mapNotNull { line ->
            val i = line.lastIndexOf('|')
            // lastIndexOf splits at the final bar, so names containing '|' still parse; lines with
            // no bar, or one at the start, are dropped.
            if (i <= 0) null else {
                val n = line.substring(0, i).substringAfterLast('/')
                // A size that is not a number becomes 0 instead of dropping the entry.
                val s = line.substring(i + 1).trim().toLongOrNull() ?: 0L
                n to s
            }
        }.sortedBy { it.first }.toList()
    }
}
