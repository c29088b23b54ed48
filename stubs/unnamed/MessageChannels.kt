// Stand-ins for the Flutter engine's binary messenger, message channel, message codec and standard
// message codec. The engine is a host that is not rebuilt: LocalMessenger plays its side,
// delivering a message to a channel's handler and handing back the reply.
package unnamed

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/** A channel's binary handler: the message, then the callback that takes the reply. */
typealias BinaryHandler = (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: BinaryHandler?)
}

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}

/** Encodes null, booleans, ints, longs, doubles, strings and lists, each behind a type byte. */
open class StandardMessageCodec : MessageCodec {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val bytes = ByteArrayOutputStream()
        writeValue(DataOutputStream(bytes), message)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? = message?.let { readValue(it) }

    /**
     * Sizes are fixed four-byte ints and numbers big-endian with no alignment, unlike Flutter's
     * codec, which uses a compact size form, native byte order and padding; maps and typed arrays
     * are unsupported here.
     */
    open fun writeValue(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(0)
            true -> out.writeByte(1)
            false -> out.writeByte(2)
            is Int -> out.apply { writeByte(3) }.writeInt(value)
            is Long -> out.apply { writeByte(4) }.writeLong(value)
            is Double -> out.apply { writeByte(6) }.writeDouble(value)
            is String -> value.toByteArray().let { out.apply { writeByte(7); writeInt(it.size) }.write(it) }
            is List<*> -> {
                out.apply { writeByte(12) }.writeInt(value.size)
                value.forEach { writeValue(out, it) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get().toInt() and 0xFF, buffer)

    open fun readValueOfType(type: Int, buffer: ByteBuffer): Any? = when (type) {
        0 -> null
        1 -> true
        2 -> false
        3 -> buffer.int
        4 -> buffer.long
        6 -> buffer.double
        7 -> ByteArray(buffer.int).also { buffer.get(it) }.toString(Charsets.UTF_8)
        12 -> List(buffer.int) { readValue(buffer) }
        else -> throw IllegalArgumentException("Message corrupted: type $type")
    }
}

/** A message channel: its handler gets decoded messages and replies through the codec. */
class BasicMessageChannel(private val messenger: BinaryMessenger, private val name: String, private val codec: MessageCodec) {
    fun interface MessageHandler {
        fun onMessage(message: Any?, reply: (Any?) -> Unit)
    }

    fun setMessageHandler(handler: MessageHandler?) {
        messenger.setMessageHandler(
            name,
            handler?.let { { message, reply -> it.onMessage(codec.decodeMessage(message)) { value -> reply(codec.encodeMessage(value)) } } },
        )
    }
}

/** The engine's side of the messenger; a channel without a handler answers null. */
class LocalMessenger : BinaryMessenger {
    private val handlers = HashMap<String, BinaryHandler>()

    override fun setMessageHandler(channel: String, handler: BinaryHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    fun send(channel: String, message: ByteBuffer?): ByteBuffer? {
        var reply: ByteBuffer? = null
        // The handler runs on the caller's thread and only a reply given before it returns is
        // kept; unlike the engine, a later reply is lost and send gives null.
        handlers[channel]?.invoke(message) { reply = it }
        return reply
    }
}
