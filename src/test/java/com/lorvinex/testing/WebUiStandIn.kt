package com.lorvinex.testing

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

/** Starts stubs/webui/WebUiServer.java on a free port of 127.0.0.1 for one test class. */
class WebUiStandIn : AutoCloseable {
    private val process: Process = ProcessBuilder(
        "java", "stubs/webui/WebUiServer.java", "--port", "0", "--data", "stubs/webui/sample-data.json"
    ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val url: String

    init {
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
            ?: error("the WebUI stand-in did not start")
        url = "http://" + line.substringAfter("listening on ").trim()
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
