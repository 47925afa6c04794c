/*
 * Formatting helpers shared by the repositories and screens: shell quoting, sizes, dates and
 * uptime.
 */
package com.fentero.toolbox.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Fmt {
    /** POSIX 单引号包裹，内部的 ' 写作 '\''。 */
    fun shellQuote(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /** 人类可读的容量，如 1.5 GB。 */
    fun bytes(n: Long): String {
        if (n < 1024) return "$n B"
        val units = arrayOf("KB", "MB", "GB", "TB", "PB")
        var v = n / 1024.0
        var i = 0
        while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
        return String.format(Locale.US, if (v >= 100) "%.0f %s" else "%.1f %s", v, units[i])
    }

    /** 时间戳（秒）→ yyyy-MM-dd HH:mm。 */
    fun date(epochSeconds: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000))

    /** 运行时长（毫秒）→ “x 天 x 小时 x 分钟”。 */
    fun uptime(ms: Long): String {
        val min = ms / 60_000
        val d = min / 1440
        val h = min % 1440 / 60
        val m = min % 60
        return when {
            d > 0 -> "$d 天 $h 小时 $m 分钟"
            h > 0 -> "$h 小时 $m 分钟"
            else -> "$m 分钟"
        }
    }
}
