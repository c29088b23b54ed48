package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.PushbackInputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DeltaUpdateTest {
    private val dir: File = Files.createTempDirectory("delta").toFile()
    private val installed = File(dir, "installed.apk").apply { writeBytes(ByteArray(300) { it.toByte() }) }
    private val expected = installed.readBytes().copyOfRange(16, 272) + "new".toByteArray()

    /** A gzip header with FNAME and FHCRC. */
    private fun header(crcOffset: Int = 0): ByteArray {
        val bytes = byteArrayOf(31, -117, 8, 0x0A, 0, 0, 0, 0, 0, 3) + "delta\u0000".toByteArray()
        val crc = CRC32().apply { update(bytes) }.value.toInt() + crcOffset
        return bytes + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    /** A gzip member of a "PVP1" delta: copy from the installed file, inline bytes, end. */
    private fun delta(copyOffset: Int = 16, copyLength: Int = 256, trailerCrcOffset: Int = 0): ByteArray {
        val plain = ByteArrayOutputStream()
        DataOutputStream(plain).apply {
            write("PVP1".toByteArray())
            writeByte(1); writeInt(copyOffset); writeInt(copyLength)
            writeByte(2); writeInt(3); write("new".toByteArray())
            writeByte(0)
        }
        val data = plain.toByteArray()
        val deflated = ByteArrayOutputStream()
        DeflaterOutputStream(deflated, Deflater(9, true)).use { it.write(data) }
        val crc = CRC32().apply { update(data) }.value.toInt() + trailerCrcOffset
        val trailer = ByteArray(8) { (if (it < 4) crc shr (8 * it) else data.size shr (8 * (it - 4))).toByte() }
        return header() + deflated.toByteArray() + trailer
    }

    private fun sha256(bytes: ByteArray) = Hex.encode(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun apply(deltaBytes: ByteArray, installedSha256: String = sha256(installed.readBytes()), outputSha256: String = sha256(expected), size: Long = expected.size.toLong()): File {
        val deltaFile = File(dir, "update.delta").apply { writeBytes(deltaBytes) }
        val output = File(dir, "output.apk")
        AppUtils.applyDeltaUpdate(installed, deltaFile, output, installedSha256, sha256(deltaBytes), outputSha256, size)
        return output
    }

    @Test
    fun applyDeltaUpdateRebuildsTheFile() {
        assertArrayEquals(expected, apply(delta()).readBytes())
    }

    @Test
    fun applyDeltaUpdateFailures() {
        val failures = listOf(
            { apply(delta(), installedSha256 = sha256(ByteArray(1))) },
            { apply(delta(), outputSha256 = sha256(ByteArray(1))) },
            { apply(delta().also { it[2] = 9 }) },
            { apply(delta(trailerCrcOffset = 1)) },
            { apply(delta(copyOffset = 100, copyLength = 256)) },
            { apply(delta(), size = expected.size - 1L) },
        )
        for (failure in failures) {
            assertThrows(UpdateException::class.java) { failure() }
        }
    }

    @Test
    fun skipGzipHeaderConsumesTheHeaderAndChecksIt() {
        val input = PushbackInputStream(ByteArrayInputStream(header() + 42))
        AppUtils.skipGzipHeader(input)
        assertEquals(42, input.read())
        assertThrows(UpdateException::class.java) { AppUtils.skipGzipHeader(PushbackInputStream(ByteArrayInputStream(header(crcOffset = 1)))) }
        val reservedFlag = header().also { it[3] = 0x20 }
        assertThrows(UpdateException::class.java) { AppUtils.skipGzipHeader(PushbackInputStream(ByteArrayInputStream(reservedFlag))) }
        assertThrows(EOFException::class.java) { AppUtils.skipGzipHeader(PushbackInputStream(ByteArrayInputStream(header().copyOf(12)))) }
    }

    @Test
    fun sha256HexOfAFile() {
        val file = File(dir, "abc").apply { writeText("abc") }
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", with(AppUtils) { file.sha256Hex() })
    }
}
