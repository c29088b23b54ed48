package unnamed

import android.util.Log
import android.util.LruCache

object Logs {
    @JvmStatic
    fun error(message: String) {
        Log.e("AppUtils", message)
    }
}

object Checks {
    @JvmStatic
    fun failNull(message: String?): Nothing {
        throw NullPointerException(message)
    }
}

/** A cache that keeps at most maxSize entries, dropping the least recently used. */
class ConnectionCache(maxSize: Int) : LruCache<Any, Any>(maxSize)
