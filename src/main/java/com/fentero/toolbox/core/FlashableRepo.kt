/*
 * Builds a recovery-flashable zip from a list of images. build validates the items, then writes
 * the shell installer and a marker script. It emits flash/flash.conf with one
 * fileName|partition|slot line per image and stores each image uncompressed under images/,
 * reporting byte-based progress. On the device, the embedded installer unzips the package, finds a
 * by-name directory and writes each conf line to one or more block devices with dd. guessPartition
 * derives a partition name from a file name by dropping the extension and replacing other
 * characters with underscores.
 */
package com.fentero.toolbox.core

import java.io.File
import java.util.zip.CRC32
import java.util.zip.Deflater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

/**
 * 卡刷包制作器：把一组镜像打进 Recovery 可卡刷的 zip。
 *
 *   images/<文件名>           — 镜像本体（不压缩）
 *   flash/flash.conf          — 镜像 | 分区 | A/B 策略
 *   flash/README.txt
 *   META-INF/com/google/android/update-binary      — 真实脚本（运行期解析 by-name）
 *   META-INF/com/google/android/updater-script     — 占位标记
 *
 * update-binary 在 recovery 上执行：动态定位 by-name 目录，按策略处理 A/B。
 */
object FlashableRepo {

    /**
     * fileName becomes the entry name under images/ and the first conf field, while partition is
     * the by-name target the script writes to.
     */
    data class ImageItem(val fileName: String, val partition: String, val file: File)
    /**
     * When true, unsuffixed partitions are written to both the _a and _b slots; when false, only
     * to the device's current slot suffix.
     */
    data class Options(val abDoubleSlot: Boolean = true)
    data class Outcome(val ok: Boolean, val message: String, val output: String? = null)

    /**
     * @param onProgress (0..1, 描述)
     */
    suspend fun build(
        items: List<ImageItem>,
        options: Options,
        output: File,
        onProgress: (Float, String) -> Unit
    ): Outcome = withContext(Dispatchers.IO) {
        /**
         * The checks run in this order, so two blank partition names are reported as duplicates
         * rather than as blank.
         */
        if (items.isEmpty()) return@withContext Outcome(false, "没有选择镜像")
        val dupes = items.groupBy { it.partition }.filterValues { it.size > 1 }.keys
        if (dupes.isNotEmpty()) return@withContext Outcome(false, "分区重复：" + dupes.joinToString())
        if (items.any { it.partition.isBlank() }) return@withContext Outcome(false, "存在空分区名")

        /**
         * Sum of image sizes used as the progress denominator; it is floored at 1 so empty or
         * missing files, whose length is 0, cannot cause a division by zero.
         */
        val total = items.sumOf { it.file.length() }.coerceAtLeast(1L)
        try {
            output.parentFile?.mkdirs()
            // The level-0 setting applies to the text entries added by addText, which keep the
            // stream's default method; images are stored explicitly below.
            ZipArchiveOutputStream(output).use { z ->
                z.setLevel(Deflater.NO_COMPRESSION)

                addText(z, "META-INF/com/google/android/updater-script", "# FatFish package\n", 0b1_000_000_110_100_100)
                // The installer entry gets its own mode value, distinct from every other entry;
                // the script takes the zip path from its third argument.
                addText(z, "META-INF/com/google/android/update-binary", UPDATE_BINARY, 0b1_000_000_111_101_101)

                val conf = buildString {
                    for (item in items) {
                        // super, and names that already end in a slot suffix, get policy none,
                        // which the script writes verbatim. For example, boot_a stays boot_a,
                        // while boot becomes both or auto.
                        val verbatim = item.partition == "super" ||
                            item.partition.endsWith("_a") || item.partition.endsWith("_b")
                        val slot = when {
                            verbatim -> "none"
                            options.abDoubleSlot -> "both"
                            else -> "auto"
                        }
                        // The script reads these lines with IFS='|', so neither fileName nor
                        // partition may contain '|' or a line break.
                        append(item.fileName).append('|').append(item.partition).append('|').append(slot).append('\n')
                    }
                }
                addText(z, "flash/flash.conf", conf, 0b1_000_000_110_100_100)
                addText(z, "flash/README.txt",
                    "大肥鱼工具箱 卡刷包\n\n由 大肥鱼工具箱 生成。支持 by-name 动态识别、A/B 槽位和 super 整包写入。\n" +
                    "请使用支持第三方卡刷的 Recovery（TWRP / OrangeFox / SHRP）。\n", 0b1_000_000_110_100_100)

                var written = 0L
                for ((i, item) in items.withIndex()) {
                    // A missing file becomes an exception here, which the catch below turns into a
                    // failed Outcome after deleting the partial zip.
                    if (!item.file.exists()) throw IllegalStateException("镜像不存在：${item.file.name}")
                    // 先算 CRC
                    val crc = CRC32()
                    // This first pass only computes the CRC, which is set on the STORED entry
                    // before any data is written; the bytes themselves are copied in a second
                    // pass.
                    item.file.inputStream().use { ins ->
                        val buf = ByteArray(1 shl 20); var r: Int
                        while (ins.read(buf).also { r = it } >= 0) crc.update(buf, 0, r)
                    }
                    val e = ZipArchiveEntry("images/${item.fileName}").apply {
                        method = ZipArchiveEntry.STORED
                        // For a stored entry the compressed size equals the raw size.
                        size = item.file.length(); compressedSize = item.file.length()
                        setCrc(crc.value)
                        unixMode = 0b1_000_000_110_100_100
                    }
                    z.putArchiveEntry(e)
                    item.file.inputStream().use { ins -> ins.copyTo(z) }
                    z.closeArchiveEntry()
                    written += item.file.length()
                    // Progress is weighted by bytes: with images of 100 MiB and 300 MiB it reports
                    // 0.25 and then 1.0. The callback runs on the IO dispatcher, not on the
                    // caller's thread.
                    onProgress((written.toFloat() / total).coerceIn(0f, 1f), "已打包 ${i + 1}/${items.size} · ${item.partition}")
                }
                // Writes the central directory; use then closes the stream.
                z.finish()
            }
            Outcome(true, "刷机包已生成", output.absolutePath)
        } catch (e: Exception) {
            // Removes the partly written zip; a failed delete is ignored so the original error
            // message is still returned.
            runCatching { output.delete() }
            Outcome(false, e.message ?: "制作刷机包失败")
        }
    }

    /**
     * Adds a UTF-8 text entry with its size set up front; the compression method is left at the
     * stream default, so the content passes through the deflater at the level set in build.
     */
    private fun addText(z: ZipArchiveOutputStream, name: String, content: String, mode: Int) {
        val data = content.toByteArray(Charsets.UTF_8)
        val e = ZipArchiveEntry(name).apply { size = data.size.toLong(); unixMode = mode }
        z.putArchiveEntry(e); z.write(data); z.closeArchiveEntry()
    }

    /** 由文件名推测分区名（去扩展名、非法字符转下划线）。 */
    fun guessPartition(fileName: String): String =
        fileName.substringBeforeLast('.').trim()
            .replace(Regex("[^A-Za-z0-9_-]"), "_").ifBlank { "partition" }

    /**
     * Recovery 端运行的刷写脚本：动态定位 by-name、按 A/B 策略选目标分区、写入前校验大小。
     */
    private const val UPDATE_BINARY = """#!/sbin/sh
OUTFD=${'$'}2
ZIPFILE=${'$'}3
ui_print() { echo "ui_print ${'$'}1" >> /proc/self/fd/${'$'}OUTFD; echo "ui_print" >> /proc/self/fd/${'$'}OUTFD; }
abort() { ui_print "${'$'}1"; exit 1; }

SLOT=${'$'}(getprop ro.boot.slot_suffix)
BYNAME=""
for d in /dev/block/by-name /dev/block/bootdevice/by-name /dev/block/platform/*/by-name /dev/block/platform/*/*/by-name; do
  if [ -d "${'$'}d" ]; then BYNAME="${'$'}d"; break; fi
done
[ -n "${'$'}BYNAME" ] || abort "找不到 by-name 分区目录"

if command -v unzip >/dev/null 2>&1; then UNZIP="unzip";
elif [ -x /system/bin/unzip ]; then UNZIP="/system/bin/unzip";
elif command -v busybox >/dev/null 2>&1; then UNZIP="busybox unzip";
else abort "Recovery 缺少 unzip"; fi

TMP=/tmp/fentero_${'$'}${'$'}
mkdir -p "${'$'}TMP" || abort "无法创建临时目录"
${'$'}UNZIP -o "${'$'}ZIPFILE" -d "${'$'}TMP" >/dev/null 2>&1 || abort "解压刷机包失败"

ui_print "大肥鱼工具箱 刷机包"
while IFS='|' read -r file part mode; do
  [ -n "${'$'}file" ] || continue
  src="${'$'}TMP/images/${'$'}file"
  [ -f "${'$'}src" ] || abort "缺少镜像 ${'$'}file"
  if [ "${'$'}part" = "super" ]; then
    targets="super"
  else
    case "${'$'}mode" in
      both) targets="${'$'}{part}_a ${'$'}{part}_b"
            if [ ! -e "${'$'}BYNAME/${'$'}{part}_a" ] && [ ! -e "${'$'}BYNAME/${'$'}{part}_b" ]; then targets="${'$'}part"; fi ;;
      auto) targets="${'$'}part${'$'}SLOT"; [ -e "${'$'}BYNAME/${'$'}targets" ] || targets="${'$'}part" ;;
      *) targets="${'$'}part" ;;
    esac
  fi
  for target in ${'$'}targets; do
    dev="${'$'}BYNAME/${'$'}target"
    if [ ! -e "${'$'}dev" ]; then
      ui_print "跳过不存在的分区 ${'$'}target"
      continue
    fi
    size=${'$'}(stat -c %s "${'$'}src" 2>/dev/null || echo 0)
    psize=${'$'}(blockdev --getsize64 "${'$'}dev" 2>/dev/null || echo 0)
    if [ "${'$'}psize" -gt 0 ] && [ "${'$'}size" -gt "${'$'}psize" ]; then
      abort "${'$'}target 镜像大于分区"
    fi
    ui_print "写入 ${'$'}target"
    dd if="${'$'}src" of="${'$'}dev" bs=1048576 || abort "写入 ${'$'}target 失败"
    sync
  done
done < "${'$'}TMP/flash/flash.conf"

rm -rf "${'$'}TMP"
ui_print "全部完成，重启生效"
"""
}
