package com.fentero.toolbox

import java.io.File

/** Starts the module store's stand-in server (stubs/modulestore/server.py) once per test JVM. */
object ModuleStoreStandIn {
    val port: Int by lazy {
        val p = ProcessBuilder("python3", File("stubs/modulestore/server.py").absolutePath, "0").start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        p.inputStream.bufferedReader().readLine().trim().toInt()
    }
}
