package unnamed

import android.os.Bundle

import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library's example, run by `mvn -B -ntp test -Dtest=Example`: it calls AppUtils as a caller would. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        val config = """{"outbounds":[{"protocol":"freedom"}],"routing":{"rules":[]}}"""
        println("getServerDelay: " + AppUtils.getServerDelay(config, "http://127.0.0.1:${server.address.port}/") + " ms")
        server.stop(0)

        val dir = Files.createTempDirectory("example").toFile()
        val installed = File(dir, "installed.apk").apply { writeText("Hello, old world") }
        val delta = ByteArrayOutputStream()
        DataOutputStream(GZIPOutputStream(delta)).use {
            it.write(AppUtils.deltaMagic)
            it.writeByte(1); it.writeInt(0); it.writeInt(7)
            it.writeByte(2); it.writeInt(9); it.write("new world".toByteArray())
            it.writeByte(0)
        }
        val deltaFile = File(dir, "update.delta").apply { writeBytes(delta.toByteArray()) }
        val output = File(dir, "output.apk")
        val expected = File(dir, "expected").apply { writeText("Hello, new world") }
        with(AppUtils) {
            applyDeltaUpdate(installed, deltaFile, output, installed.sha256Hex(), deltaFile.sha256Hex(), expected.sha256Hex(), expected.length())
        }
        println("applyDeltaUpdate: " + output.readText())

        val message = Bundle().apply {
            putString("from", "sender")
            putString("google.message_id", "1")
            putString("greeting", "hi")
            putString("gcm.n.title", "Hello")
        }
        println("messageToMap: " + AppUtils.messageToMap(RemoteMessage(message)))
    }
}
