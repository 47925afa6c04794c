/*
 * Reads an APK's metadata and zip listing without installing it. inspect asks PackageManager for
 * archive info and points its paths at the file so label and icon resolve. It then lists the zip
 * entries and returns either Details or an error string. readEntry opens the same archive to
 * preview one entry as text, refusing directories, oversized entries and entries containing a zero
 * byte.
 */
package com.fentero.toolbox.core

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import java.io.File
import java.util.zip.ZipFile

/** Static, read-only APK introspection via PackageManager + ZipFile. No code is loaded or run. */
object ApkInspector {

    /**
     * One zip entry. Sizes are clamped at zero because ZipFile reports -1 when a size is unknown.
     */
    data class Entry(val name: String, val size: Long, val compressed: Long) {
        val isDir: Boolean get() = name.endsWith("/")
        /**
         * For "lib/a.SO" this gives "so". A name without a dot gives an empty string.
         */
        val extension: String get() = name.substringAfterLast('.', "").lowercase()
    }

    data class Details(
        val file: File,
        val label: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val minSdk: Int,
        val targetSdk: Int,
        val permissions: List<String>,
        val entries: List<Entry>,
        val icon: Bitmap?,
        val size: Long,
    )

    /**
     * Exactly one side of the pair is non-null: Details on success, or an error message when
     * parsing fails or any step throws.
     */
    suspend fun inspect(context: Context, file: File): Pair<Details?, String?> = try {
        val pm = context.packageManager
        val pi: PackageInfo? = @Suppress("DEPRECATION")
        pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_PERMISSIONS)

        if (pi == null) return Pair(null, "无法解析 APK（可能已损坏或不是 APK）")

        /**
         * Archive info carries no source paths, so they are set to the file. Without this, the
         * label and icon lookups cannot read the APK's resources.
         */
        val ai = pi.applicationInfo
        if (ai != null) {
            ai.sourceDir = file.absolutePath
            ai.publicSourceDir = file.absolutePath
        }
        /**
         * If ai is null, the !! throws inside runCatching, so the label falls back to the package
         * name. The icon likewise becomes null, as it also does for drawables that are not
         * bitmaps.
         */
        val label = runCatching { pm.getApplicationLabel(ai!!).toString() }.getOrDefault(pi.packageName)
        val icon = runCatching { (pm.getApplicationIcon(ai!!) as? BitmapDrawable)?.bitmap }.getOrNull()

        /**
         * Directories sort before files, and names compare case-insensitively within each group.
         */
        val entries = ZipFile(file).use { zf ->
            zf.entries().asSequence()
                .map { Entry(it.name, it.size.coerceAtLeast(0), it.compressedSize.coerceAtLeast(0)) }
                .sortedWith(compareBy<Entry>({ !it.isDir }, { it.name.lowercase() }))
                .toList()
        }

        val versionName = pi.versionName ?: "-"
        /**
         * longVersionCode exists only from API 28, so older devices use the int code widened to
         * Long.
         */
        val versionCode = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()

        val minSdk: Int = ai?.minSdkVersion ?: 0
        val targetSdk = ai?.targetSdkVersion ?: 0
        val perms = pi.requestedPermissions?.toList().orEmpty()

        Pair(
            Details(
                file, label, pi.packageName, versionName, versionCode, minSdk, targetSdk,
                perms, entries, icon, file.length()
            ),
            null
        )
    } catch (e: Exception) {
        Pair(null, e.message ?: "解析 APK 失败")
    }

    data class TextResult(val text: String? = null, val error: String? = null)

    /** Read a text-ish entry from the zip as UTF-8 (bounded). Binary-looking entries say so. */
    fun readEntry(file: File, name: String, maxBytes: Int = 262_144): TextResult {
        return try {
            ZipFile(file).use { zf ->
                val e = zf.getEntry(name) ?: return TextResult(error = "条目不存在")
                if (e.isDirectory) return TextResult(error = "这是目录")
                // The check uses the entry's declared size before reading. With the default limit,
                // an entry of 300,000 bytes is rejected unread.
                if (e.size > maxBytes) return TextResult(error = "文件大于 ${Fmt.bytes(maxBytes.toLong())}")
                val bytes = zf.getInputStream(e).use { it.readBytes() }
                // One zero byte anywhere marks the entry as binary. Otherwise the bytes are
                // decoded as UTF-8.
                val bin = bytes.any { b -> b == 0.toByte() }
                if (bin) return TextResult(error = "二进制条目，无法文本预览")
                TextResult(text = String(bytes, Charsets.UTF_8))
            }
        } catch (ex: Exception) {
            TextResult(error = ex.message ?: "读取失败")
        }
    }
}
