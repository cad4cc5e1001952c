package sk.quabevan.photoframe

import java.io.File

/**
 * Starts Debian's server `servers/NAME.sh ARGS...` (README "Servers on this machine") on 127.0.0.1 for a test and
 * gives the `KEY=VALUE` lines it prints (`pid`, `port`, ...); [stopServer] stops it by its process id.
 */
fun startServer(name: String, vararg args: String): Map<String, String> {
    val process = ProcessBuilder(listOf("bash", File(System.getProperty("user.dir"), "../servers/$name.sh").path) + args).redirectErrorStream(true).start()
    val out = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "servers/$name.sh failed: $out" }
    return out.lines().filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
}

fun stopServer(server: Map<String, String>) {
    ProcessBuilder("kill", server.getValue("pid")).start().waitFor()
}
