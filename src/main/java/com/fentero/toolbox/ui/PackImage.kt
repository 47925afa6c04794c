package com.fentero.toolbox.ui

import java.io.File

// ===================== 打包 =====================

data class PackImage(val name: String, val file: File)
