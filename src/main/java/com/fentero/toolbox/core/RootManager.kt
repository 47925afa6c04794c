/*
 * Finds which root solution serves su (Magisk, KernelSU or APatch, in the order ModuleRepo.install
 * tries their tools) and its version, through RootShell. Without granted root nothing is run.
 */
package com.fentero.toolbox.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RootManager {
    private val script = """
        if command -v magisk >/dev/null 2>&1; then echo "R|Magisk|$(magisk -v 2>/dev/null)|$(magisk -V 2>/dev/null)"
        elif command -v ksud >/dev/null 2>&1; then echo "R|KernelSU|$(ksud -V 2>/dev/null)|"
        elif command -v apd >/dev/null 2>&1; then echo "R|APatch|$(apd -V 2>/dev/null)|"
        fi
    """.trimIndent()

    suspend fun detect(): RootInfo = withContext(Dispatchers.IO) {
        if (!RootShell.granted) return@withContext RootInfo(false, "无", "")
        val f = RootShell.exec(script, 15_000).out.lineSequence()
            .firstOrNull { it.startsWith("R|") }?.split('|')
            ?: return@withContext RootInfo(true, "未知", "")
        // magisk -v 形如 27.0:MAGISK:R，ksud / apd -V 形如 "ksud 1.0.1"。
        val name = f.getOrElse(2) { "" }.substringBefore(':').trim().substringAfterLast(' ')
        val code = f.getOrElse(3) { "" }.trim()
        val version = when {
            name.isBlank() -> code
            code.isBlank() || code == name -> name
            else -> "$name ($code)"
        }
        RootInfo(true, f[1], version)
    }
}
