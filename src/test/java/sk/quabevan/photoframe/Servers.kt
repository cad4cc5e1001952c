package sk.quabevan.photoframe

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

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

/** Writes a [width] x [height] JPEG at each of [paths] under [root], its folders made as needed: the photos a server serves. */
fun writePhotos(root: File, vararg paths: String, width: Int = 800, height: Int = 600) {
    for (path in paths) File(root, path).also { it.parentFile.mkdirs() }.let { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }
}

fun stopServer(server: Map<String, String>) {
    ProcessBuilder("kill", server.getValue("pid")).start().waitFor()
}
