/*
 * Keeps the chosen output root in private shared preferences and mirrors it into Paths.base, which
 * the directory getters read. Call init at startup so Paths.base reflects the saved value. set
 * validates first, so a rejected path changes neither memory nor preferences. pathFromTreeUri
 * turns a storage-access-framework tree Uri into a path that set accepts.
 */
package com.fentero.toolbox.core

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract

object OutputStore {
    private const val PREFS = "fentero_ui"
    private const val KEY = "output_path"
    const val DEFAULT = "/sdcard/Download/FenteRo"

    fun init(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY, DEFAULT).orEmpty()
        // A stored value that fails isValid, such as one containing "..", falls back to DEFAULT
        // without rewriting the preference.
        Paths.base = if (isValid(saved)) saved else DEFAULT
    }

    fun set(context: Context, path: String): Boolean {
        if (!isValid(path)) return false
        Paths.base = path
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, path).apply()
        return true
    }

    fun reset(context: Context) {
        set(context, DEFAULT)
    }

    fun isValid(path: String): Boolean =
        path.isNotBlank() && !path.contains("..") &&
            (path.startsWith("/sdcard/") || path.startsWith("/storage/"))

    /** 把 SAF 目录树 Uri（如 primary:Download/X）换算成文件系统路径，无法换算时返回 null。 */
    fun pathFromTreeUri(uri: Uri): String? {
        if (uri.authority != "com.android.externalstorage.documents") return null
        val id = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: return null
        val parts = id.split(':', limit = 2)
        val volume = parts.getOrNull(0)?.trim().orEmpty()
        val rel = parts.getOrNull(1)?.trim().orEmpty()
        if (volume.isBlank()) return null
        // Example: id "primary:Download/X" gives /sdcard/Download/X, "1234-ABCD:Music" gives
        // /storage/1234-ABCD/Music, and a volume's root keeps its slash ("primary:" gives /sdcard/).
        val mount = if (volume.equals("primary", ignoreCase = true)) "/sdcard" else "/storage/$volume"
        val path = if (rel.isBlank()) "$mount/" else "$mount/$rel"
        return if (isValid(path)) path else null
    }
}
