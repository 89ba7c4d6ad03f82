package co.syletia.locreporter

import kotlin.concurrent.thread

/** stubs/StubServer.java (the stand-in pod and auth server) in its own process, started once. */
object StubServerProcess {
    const val EMAIL = "driver@fleet.test"
    const val PASSWORD = "secret"
    /** Signs in, but has no driverTrace permission. */
    const val NO_PERMISSION_EMAIL = "office@fleet.test"

    val url: String by lazy {
        val process = ProcessBuilder(
            System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "--port=0",
            "--users=$EMAIL:$PASSWORD,$NO_PERMISSION_EMAIL:$PASSWORD", "--no-permission=$NO_PERMISSION_EMAIL",
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread(process::destroy))
        val output = process.inputStream.bufferedReader()
        val first = output.readLine().orEmpty()
        check(first.startsWith("listening on ")) { "stub server did not start: $first" }
        thread(isDaemon = true) { output.forEachLine(::println) }
        first.substringAfter("listening on ")
    }
}
