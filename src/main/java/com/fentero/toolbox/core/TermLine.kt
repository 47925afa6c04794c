/*
 * One terminal text line tagged as input, output, error or info.
 */
package com.fentero.toolbox.core

// ────────── 终端中的一行文本及其类型 ──────────
data class TermLine(val text: String, val kind: Kind) {
    enum class Kind { INPUT, OUTPUT, ERROR, INFO }
}
