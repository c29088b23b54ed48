// Stand-ins for the coroutine and data-store runtime types that handleCoroutineException and
// runFileOperation name: a context of keyed elements, the exception handler's key, the handler,
// a wrapping exception, the suppressed-exception helper and the corruption exception.
package unnamed

import java.io.IOException

/** A context holding its elements by key. */
class qa(vararg elements: Pair<Any, Any>) {
    private val elements = mapOf(*elements)

    fun j(key: Any): Any? = elements[key]
}

/** Holds the key of the exception handler. */
object cq {
    @JvmField
    val g = Any()
}

/** An exception handler. */
fun interface e1 {
    fun c(exception: Throwable)
}

/** An exception that wraps another in f. */
class ve(@JvmField val f: Throwable) : RuntimeException(f)

object gr {
    @JvmStatic
    fun a(exception: Throwable, suppressed: Throwable) {
        exception.addSuppressed(suppressed)
    }
}

/** The data store's corruption exception. */
class cb(message: String) : IOException(message)
