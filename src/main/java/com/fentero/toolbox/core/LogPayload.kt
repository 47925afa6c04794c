package com.fentero.toolbox.core

/** 在文本结果弹窗中展示的一段标题与正文。 */
data class LogPayload(val title: String, val content: String)
