/*
 * Searches GitHub for repositories matching a query plus "magisk module", then downloads a chosen
 * one and turns it into a zip whose module.prop sits at the archive root. Both search and download
 * run on the IO dispatcher and catch every exception, so callers get an error inside the result
 * object instead of a thrown exception. download first tries a .zip asset from the latest release,
 * falls back to the repository zipball, and passes the file to prepareModuleZip, which strips a
 * leading directory when module.prop is nested. JSON requests go through httpGet and binary
 * downloads through downloadFile. Temporary files are written to the app cache directory and named
 * with the current time in milliseconds.
 */
package com.fentero.toolbox.core

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.json.JSONObject

/**
 * 线上 Magisk 模块仓库：GitHub 搜索 + 直链下载 zip。
 */
object ModuleStoreRepo {
    /** API base address; the JVM system property fentero.store.api points it at a stand-in. */
    private val apiBase: String get() = System.getProperty("fentero.store.api", "https://api.github.com")

    data class RemoteModule(
        val fullName: String,
        val name: String,
        val description: String,
        val stars: Int,
        val updated: String,
        val defaultBranch: String,
        val zipUrl: String,
        val htmlUrl: String,
    )

    data class SearchResult(
        val modules: List<RemoteModule> = emptyList(),
        val error: String? = null,
    )

    suspend fun search(query: String): SearchResult = withContext(Dispatchers.IO) {
        try {
            // A blank query searches only the suffix. For example, "root" becomes "root magisk
            // module" before URL encoding.
            val q = if (query.isBlank()) "magisk module" else "$query magisk module"
            val encoded = URLEncoder.encode(q, "UTF-8")
            val url = "$apiBase/search/repositories?q=$encoded&sort=stars&order=desc&per_page=30"
            val json = JSONObject(httpGet(url))
            // If the body has no items array, such as an API error body, the API's message field
            // becomes the error, with a fixed fallback text when that field is absent.
            val items = json.optJSONArray("items") ?: return@withContext SearchResult(
                error = json.optString("message", "GitHub 返回为空")
            )
            val list = mutableListOf<RemoteModule>()
            for (i in 0 until items.length()) {
                // Elements that are not objects are skipped, so the list can be shorter than
                // items.length().
                val o = items.optJSONObject(i) ?: continue
                val full = o.optString("full_name")
                val branch = o.optString("default_branch", "main")
                // updated keeps only the first ten characters of updated_at, which is the date
                // part of an ISO timestamp. zipUrl is built from the full name and branch when
                // zipball_url is blank, and the branch itself defaults to "main".
                list += RemoteModule(
                    fullName = full,
                    name = o.optString("name"),
                    description = o.optString("description").ifBlank { "无描述" },
                    stars = o.optInt("stargazers_count"),
                    updated = o.optString("updated_at").take(10),
                    defaultBranch = branch,
                    zipUrl = o.optString("zipball_url").ifBlank {
                        "$apiBase/repos/$full/zipball/$branch"
                    },
                    htmlUrl = o.optString("html_url"),
                )
            }
            SearchResult(modules = list)
        } catch (e: Exception) {
            // Failures from httpGet arrive here with its message text, for example the API's
            // message or "HTTP 403".
            SearchResult(error = e.message ?: "网络请求失败")
        }
    }

    data class DownloadResult(
        val ok: Boolean,
        val message: String,
        val zip: File? = null,
    )

    suspend fun download(context: Context, module: RemoteModule): DownloadResult =
        withContext(Dispatchers.IO) {
            var out: File? = null
            try {
                // latestReleaseZip turns every failure into null, so a repository without releases
                // quietly falls back to the zipball URL.
                val zipUrl = latestReleaseZip(module) ?: module.zipUrl
                if (zipUrl.isBlank()) {
                    return@withContext DownloadResult(false, "仓库没有下载地址")
                }
                out = File(context.cacheDir, "module_${System.currentTimeMillis()}.zip")
                downloadFile(zipUrl, out)
                // Anything under 256 bytes is treated as a failed download and removed, so no tiny
                // file is passed on to unzipping.
                if (out.length() < 256) {
                    out.delete()
                    return@withContext DownloadResult(false, "下载内容为空")
                }
                val ready = prepareModuleZip(context, out)
                if (ready == null) {
                    out.delete()
                    return@withContext DownloadResult(false, "压缩包中没有 module.prop，可能不是 Magisk 模块")
                }
                // The original download is deleted only when prepareModuleZip wrote a new file.
                // When it returned the source file itself, that file is the result and must be
                // kept.
                if (ready.absolutePath != out.absolutePath) out.delete()
                DownloadResult(true, "模块包已下载", ready)
            } catch (e: Exception) {
                // A download that broke off, or a zip that could not be read, leaves no file behind.
                out?.delete()
                DownloadResult(false, e.message ?: "下载失败")
            }
        }

    /** 最新 GitHub Release 中附带的 zip 下载地址，没有则返回 null */
    private fun latestReleaseZip(module: RemoteModule): String? {
        // httpGet throws on any non-2xx status, such as 404 for a repository without releases, and
        // runCatching turns that into null.
        return runCatching {
            val json = JSONObject(httpGet("$apiBase/repos/${module.fullName}/releases/latest"))
            val assets = json.optJSONArray("assets") ?: return@runCatching null
            for (i in 0 until assets.length()) {
                val a = assets.optJSONObject(i) ?: continue
                val name = a.optString("name")
                // The first asset in API order whose name ends in .zip (case-insensitive) and that
                // has a non-blank download URL wins.
                if (name.endsWith(".zip", true)) {
                    val dl = a.optString("browser_download_url")
                    if (dl.isNotBlank()) return@runCatching dl
                }
            }
            null
        }.getOrNull()
    }

    /** zipball 常为 owner-repo-sha/module/... 多一层目录，刷入前剥离 */
    private fun prepareModuleZip(context: Context, src: File): File? {
        // The module.prop with the fewest slashes is chosen, so "a-b-123/module.prop" wins over
        // "a-b-123/sub/module.prop". If no entry matches, the function returns null.
        ZipFile(src).use { zf ->
            val propEntry = zf.entries().asSequence()
                .filter { !it.isDirectory && it.name.endsWith("module.prop") }
                .minByOrNull { it.name.count { c -> c == '/' } }
                ?: return null

            // For "a-b-123/module.prop" the prefix is "a-b-123". A root-level module.prop has no
            // slash, so the prefix is "" and the source zip is returned unchanged.
            val prefix = propEntry.name.substringBeforeLast('/', "")
            if (prefix.isBlank()) return src

            val out = File(context.cacheDir, "module_ready_${System.currentTimeMillis()}.zip")
            // Only files under the prefix are copied, with the prefix removed. Anything outside
            // that directory is dropped, and directory entries are not written.
            ZipArchiveOutputStream(out).use { zos ->
                zf.entries().asSequence()
                    .filter { !it.isDirectory && it.name.startsWith("$prefix/") }
                    .forEach { entry ->
                        val rel = entry.name.removePrefix("$prefix/")
                        if (rel.isBlank()) return@forEach
                        // Every copied entry gets the same fixed unixMode, whatever its mode was
                        // in the source archive.
                        val ze = ZipArchiveEntry(rel).apply { unixMode = 0x81A4 }
                        zos.putArchiveEntry(ze)
                        zf.getInputStream(entry).use { it.copyTo(zos) }
                        zos.closeArchiveEntry()
                    }
            }
            return out
        }
    }

    /**
     * Returns the response body on a 2xx status. Otherwise it throws IllegalStateException
     * carrying the JSON message field, or "HTTP <code>" when no message is available.
     */
    private fun httpGet(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 20_000
        conn.setRequestProperty("User-Agent", "Sample-Client")
        conn.setRequestProperty("Accept", "application/vnd.github+json")
        val code = conn.responseCode
        // errorStream can be null, which leaves text empty, so the thrown error falls back to the
        // status code.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        conn.disconnect()
        if (code !in 200..299) {
            val msg = runCatching { JSONObject(text).optString("message") }.getOrNull()
            error(msg?.takeIf { it.isNotBlank() } ?: "HTTP $code")
        }
        return text
    }

    private fun downloadFile(url: String, dest: File) {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Following redirects lets download URLs that answer with a redirect reach the actual
        // file.
        conn.instanceFollowRedirects = true
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", "Sample-Client")
        val code = conn.responseCode
        // A non-2xx status throws before dest is opened, so no partial file is written in that
        // case.
        if (code !in 200..299) error("下载失败 HTTP $code")
        conn.inputStream.use { input ->
            dest.outputStream().use { output -> input.copyTo(output, bufferSize = 64 * 1024) }
        }
        conn.disconnect()
    }
}
