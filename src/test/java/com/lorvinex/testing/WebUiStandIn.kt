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
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    /** The next [times] requests to [path] get [status] (a server fault, for the app's error paths). */
    fun fail(path: String, times: Int = 1, status: Int = 500) =
        control("fail", "{\"path\":\"$path\",\"times\":$times,\"status\":$status}")

    /** Merges [json] (a device record with its "guid") into the server's device, as its admin would; answers the record. */
    fun device(json: String): String = control("device", json)

    private fun control(what: String, json: String): String {
        val c = java.net.URL("$url/stand-in/$what").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.inputStream.use { String(it.readBytes()) }
    }

    companion object {
        /**
         * One stand-in for the whole test JVM: each test runs in a fresh sandbox, whose classes
         * are new copies, so it is found again through a system property.
         */
        fun shared(): String = System.getProperty("webui.standin.url") ?: WebUiStandIn().let { server ->
            System.setProperty("webui.standin.url", server.url)
            server.url
        }
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}
