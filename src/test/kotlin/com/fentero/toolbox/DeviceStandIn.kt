package com.fentero.toolbox

import java.io.File

/** Lays out the device stand-in (stubs/device/setup.sh) once per test JVM. */
object DeviceStandIn {
    private var done = false

    @Synchronized
    fun setUp() {
        if (done) return
        val script = File("stubs/device/setup.sh").absoluteFile
        val p = ProcessBuilder("sh", script.path).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor() == 0) { "device stand-in setup failed:\n$out" }
        done = true
    }
}
