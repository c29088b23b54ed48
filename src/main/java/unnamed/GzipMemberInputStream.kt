package unnamed

import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/** A failed delta update. */
class UpdateException(message: String) : IOException(message)

object Hex {
    /** Lower-case hex of bytes. */
    @JvmStatic
    fun encode(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}

/**
 * Inflates the one gzip member whose header AppUtils.skipGzipHeader has consumed from input, then
 * checks its trailer (CRC-32 and length, little-endian). What was read past the member is pushed
 * back into input, and the stream ends there.
 */
class GzipMemberInputStream(private val input: PushbackInputStream) : InputStream() {
    private val inflater = Inflater(true)
    private val crc32 = CRC32()
    private val buffer = ByteArray(8192)
    private var bufferLength = 0
    private var finished = false

    override fun read(): Int {
        val single = ByteArray(1)
        return if (read(single, 0, 1) == -1) -1 else single[0].toInt() and 0xFF
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (finished) {
            return -1
        }
        if (len == 0) {
            return 0
        }
        while (true) {
            val inflated = try {
                inflater.inflate(b, off, len)
            } catch (e: DataFormatException) {
                throw UpdateException("Invalid gzip data")
            }
            if (inflated > 0) {
                crc32.update(b, off, inflated)
                return inflated
            }
            if (inflater.finished()) {
                checkTrailer()
                return -1
            }
            if (inflater.needsDictionary()) {
                throw UpdateException("Invalid gzip data")
            }
            bufferLength = input.read(buffer)
            if (bufferLength == -1) {
                throw UpdateException("Truncated gzip member")
            }
            inflater.setInput(buffer, 0, bufferLength)
        }
    }

    private fun checkTrailer() {
        finished = true
        val remaining = inflater.remaining
        if (remaining > 0) {
            input.unread(buffer, bufferLength - remaining, remaining)
        }
        var trailer = 0L
        for (i in 0 until 8) {
            val value = input.read()
            if (value == -1) {
                throw UpdateException("Truncated gzip member")
            }
            trailer = trailer or (value.toLong() shl (8 * i))
        }
        if (trailer and 0xFFFFFFFFL != crc32.value || trailer ushr 32 != inflater.bytesWritten and 0xFFFFFFFFL) {
            throw UpdateException("Invalid gzip trailer")
        }
    }

    override fun close() {
        inflater.end()
    }
}
