package unnamed

import android.graphics.Insets
import android.view.View
import android.view.WindowInsets

import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Keeps the instances that channel messages name by identifier. Its codec turns those identifiers
 * into the instances and back.
 */
class ProxyApiRegistrar {
    private val instances = HashMap<Long, Any>()

    fun addInstance(instance: Any, identifier: Long) {
        instances[identifier] = instance
    }

    fun getCodec(): MessageCodec = object : StandardMessageCodec() {
        override fun writeValue(out: DataOutputStream, value: Any?) {
            val identifier = instances.entries.firstOrNull { it.value === value }?.key
            if (identifier == null) super.writeValue(out, value) else out.apply { writeByte(128) }.writeLong(identifier)
        }

        override fun readValueOfType(type: Int, buffer: ByteBuffer): Any? =
            if (type == 128) instances[buffer.long] else super.readValueOfType(type, buffer)
    }
}

/** The View calls of setUpViewApi's seven channels. */
class ViewProxyApi(val registrar: ProxyApiRegistrar) {
    fun scrollTo(view: View, x: Long, y: Long) = view.scrollTo(x.toInt(), y.toInt())

    fun scrollBy(view: View, x: Long, y: Long) = view.scrollBy(x.toInt(), y.toInt())

    fun getScrollPosition(view: View): List<Long> = listOf(view.scrollX.toLong(), view.scrollY.toLong())

    fun setVerticalScrollBarEnabled(view: View, enabled: Boolean) {
        view.isVerticalScrollBarEnabled = enabled
    }

    fun setHorizontalScrollBarEnabled(view: View, enabled: Boolean) {
        view.isHorizontalScrollBarEnabled = enabled
    }

    fun setOverScrollMode(view: View, mode: Long) {
        view.overScrollMode = mode.toInt()
    }

    /** Insets of the given WindowInsets.Type masks reach the view as zero. */
    fun setInsetListenerToSetInsetsToZero(view: View, insets: List<Long>) {
        view.setOnApplyWindowInsetsListener { _, windowInsets ->
            val builder = WindowInsets.Builder(windowInsets)
            for (type in insets) {
                builder.setInsets(type.toInt(), Insets.NONE)
            }
            builder.build()
        }
    }
}

/**
 * A View channel's handler: calls the method that [method] picks (0 scrollTo to 6
 * setInsetListenerToSetInsetsToZero) with the message's arguments, and replies with [result], or
 * with [code, message, details] when the call fails.
 */
class ViewApiHandler(private val api: ViewProxyApi, private val method: Int) : BasicMessageChannel.MessageHandler {
    override fun onMessage(message: Any?, reply: (Any?) -> Unit) {
        val wrapped = try {
            val args = message as List<*>
            val view = args[0] as View
            val result = when (method) {
                0 -> api.scrollTo(view, long(args[1]), long(args[2]))
                1 -> api.scrollBy(view, long(args[1]), long(args[2]))
                2 -> api.getScrollPosition(view)
                3 -> api.setVerticalScrollBarEnabled(view, args[1] as Boolean)
                4 -> api.setHorizontalScrollBarEnabled(view, args[1] as Boolean)
                5 -> api.setOverScrollMode(view, long(args[1]))
                6 -> api.setInsetListenerToSetInsetsToZero(view, (args[1] as List<*>).map(::long))
                else -> throw IllegalStateException("Unknown View method $method")
            }
            listOf(result.takeUnless { it == Unit })
        } catch (e: Throwable) {
            listOf(e.javaClass.simpleName, e.toString(), null)
        }
        reply(wrapped)
    }

    private fun long(value: Any?): Long = (value as Number).toLong()
}
