/*
 * Builds an lpmake command line that packs the given partition images into a super.img under
 * workDir, runs it as root, and reports the result as an Outcome. pack first checks root,
 * non-empty input, lpmake availability and the output directory, returning ok=false at the first
 * failure. It then sizes the group from the image lengths, picks a single-group or _a/_b layout,
 * quotes every argument through Fmt.shellQuote and streams lpmake output to onLine. Success
 * depends on lpmake's result together with a stat of the output file, whose size goes into the
 * message.
 */
package com.fentero.toolbox.core

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ═══════════════════════════════════════════════════════════════════════════
 *  SuperPackRepo —— 打包 super.img
 *
 *  把多张逻辑镜像（system / vendor / odm / product / system_ext …）打成一张
 *  可刷入 super 分区的 super.img。底层调用 lpmake。
 *
 *  支持：
 *   · 非 A/B 机型：单个 group（默认 main），动态分区、readonly
 *   · A/B 机型：同时生成 _a / _b 两个 group 的分区对
 *   · Virtual A/B（VAB）：--virtual-ab -F
 *   · 输出 raw 或 sparse（--sparse）
 * ═══════════════════════════════════════════════════════════════════════════
 */
object SuperPackRepo {

    /**
     * Tuning for pack; blank groupName and out-of-range metadataSlots are corrected inside pack
     * rather than here.
     */
    data class Options(
        val groupName: String = "main",      // 分区组名（A/B 时加 _a/_b 后缀）
        val metadataSlots: Int = 2,          // metadata slot 数（非 VAB, 1-3）
        val virtualAb: Boolean = false,      // Virtual A/B（VAB）
        val abMode: Boolean = false,         // 传入的分区带 _a/_b 后缀 → A/B 分区
        val sparse: Boolean = false          // 输出 sparse image
    )

    /**
     * output holds the super.img path only on success; on failure message carries lpmake's output
     * tail.
     */
    data class Outcome(val ok: Boolean, val message: String, val output: String? = null)

    /**
     * @param images  要打包的镜像列表：(分区名, 镜像文件)；若 abMode=true，分区名含 _a/_b 后缀
     * @param workDir 输出目录
     */
    suspend fun pack(
        context: Context,
        images: List<Pair<String, File>>,
        workDir: String,
        options: Options,
        onLine: (String) -> Unit
    ): Outcome = withContext(Dispatchers.IO) {

        if (!RootShell.granted) return@withContext Outcome(false, "未获得 Root 权限")
        if (images.isEmpty()) return@withContext Outcome(false, "没有可打包的镜像")
        if (!BinaryTools.ensure(context, "lpmake", 1_000_000L)) {
            return@withContext Outcome(false, "lpmake 准备失败")
        }
        RootShell.exec("mkdir -p ${Fmt.shellQuote(workDir)} && echo OK", 20_000L)
            .takeIf { it.out.contains("OK") } ?: return@withContext Outcome(false, "无法创建输出目录")

        // group 大小：各镜像之和加 1MiB 余量，再向上按 4KiB 对齐
        val totalSize = images.sumOf { it.second.length() }
        val align = 4096L
        /**
         * Rounds up to a multiple of 4096, e.g. 3,000,000 bytes + 1,048,576 = 4,048,576, which
         * rounds up to 989 × 4096 = 4,050,944.
         */
        val superSize = ((totalSize + 1024 * 1024 + align - 1) / align) * align

        val groupName = options.groupName.ifBlank { "main" }
        /**
         * Virtual A/B always uses 3 slots; otherwise 5 becomes 3 and 0 becomes 1.
         */
        val slots = if (options.virtualAb) 3 else options.metadataSlots.coerceIn(1, 3)

        val args = buildString {
            append("--metadata-size 65536 ")
            append("--super-name super ")
            append("--device-size auto ")
            append("--metadata-slots $slots ")
            if (options.virtualAb) append("--virtual-ab -F ")
            when {
                // A/B layout is chosen either by the flag or when any partition name ends in _a or
                // _b, even if abMode is false.
                options.abMode || images.any { it.first.endsWith("_a") || it.first.endsWith("_b") } -> {
                    // A/B：每个槽位各建一组
                    append("--group ").append(Fmt.shellQuote("${groupName}_a:$superSize")).append(' ')
                    append("--group ").append(Fmt.shellQuote("${groupName}_b:$superSize")).append(' ')
                    // 分区按后缀归入对应 group
                    val byGroup = LinkedHashMap<String, MutableMap<String, File>>()
                    images.forEach { (name, f) ->
                        val base = if (name.endsWith("_a") || name.endsWith("_b")) name.dropLast(2) else name
                        val suffix = if (name.endsWith("_b")) "_b" else "_a"
                        // If two images share a base and suffix, the later one replaces the
                        // earlier in the map.
                        byGroup.getOrPut(base) { linkedMapOf() }[suffix] = f
                    }
                    byGroup.forEach { (base, pair) ->
                        pair["_a"]?.let { f ->
                            append("--partition ").append(Fmt.shellQuote("${base}_a:readonly:${f.length()}:${groupName}_a")).append(' ')
                            append("--image ").append(Fmt.shellQuote("${base}_a=${f.absolutePath}")).append(' ')
                        } ?: run {
                            // A slot with no image still gets a zero-size partition without
                            // --image, so every base has both _a and _b entries.
                            append("--partition ").append(Fmt.shellQuote("${base}_a:readonly:0:${groupName}_a")).append(' ')
                        }
                        pair["_b"]?.let { f ->
                            append("--partition ").append(Fmt.shellQuote("${base}_b:readonly:${f.length()}:${groupName}_b")).append(' ')
                            append("--image ").append(Fmt.shellQuote("${base}_b=${f.absolutePath}")).append(' ')
                        } ?: run {
                            append("--partition ").append(Fmt.shellQuote("${base}_b:readonly:0:${groupName}_b")).append(' ')
                        }
                    }
                }
                else -> {
                    // Partitions follow the input order, each declared with its file length and
                    // its image.
                    append("--group ").append(Fmt.shellQuote("$groupName:$superSize")).append(' ')
                    images.forEach { (name, f) ->
                        append("--partition ").append(Fmt.shellQuote("$name:readonly:${f.length()}:$groupName")).append(' ')
                        append("--image ").append(Fmt.shellQuote("$name=${f.absolutePath}")).append(' ')
                    }
                }
            }
            if (options.sparse) append("--sparse ")
            append("--output ").append(Fmt.shellQuote("$workDir/super.img"))
        }

        /**
         * One-hour timeout; each output line goes to onLine as it arrives.
         */
        val runRes = BinaryTools.run("lpmake", args, timeoutMs = 3_600_000L, onLine = onLine)
        val out = "$workDir/super.img"
        /**
         * Prints the file size only if the output exists, so an empty result means no super.img
         * was found.
         */
        val info = RootShell.exec("test -f ${Fmt.shellQuote(out)} && stat -c %s ${Fmt.shellQuote(out)}", 10_000L)
        val failed = !info.out.contains("OK") && (info.out.trim().toLongOrNull() == null)
        if (runRes.ok && !failed) {
            // Takes the last numeric line of the stat output as the size, falling back to 0.
            val size = info.out.lines().mapNotNull { it.trim().toLongOrNull() }.lastOrNull() ?: 0L
            Outcome(true, "已生成 super.img（${Fmt.bytes(size)}）", out)
        } else {
            // Only the last 1200 characters of lpmake's output become the failure message.
            val tail = runRes.out.takeLast(1200)
            Outcome(false, tail.ifBlank { "lpmake 打包失败" })
        }
    }
}
