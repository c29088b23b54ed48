/*
 * Holds an abstract callback base for subclasses plus a companion of static helpers for streams,
 * searching, V2Ray control, message conversion, channel wiring, images, themes and APK delta
 * updates. Subclasses supply the error, message and native-flag callbacks, while buildClient
 * throws until overridden. The V2Ray helpers read mode and state from V2raySettings, and stopV2ray
 * also clears its activeConfig. The delta path runs in a fixed order: applyDeltaUpdate hashes the
 * installed APK, skipGzipHeader consumes the delta's gzip header, applyDeltaOperations replays
 * copy and insert operations through copyDeltaReplacement into the output file, and only then are
 * the delta and output hashes compared. readAllBytes hands its chunk list to assembleChunks, and
 * canDecryptStoredValue finds its input through findPreferenceString.
 */
package unnamed

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.util.TypedValue

import androidx.collection.ArrayMap
import androidx.datastore.core.CorruptionException

import dev.amirzr.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService
import dev.amirzr.flutter_v2ray_client.v2ray.services.V2rayVPNService

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PushbackInputStream
import java.io.RandomAccessFile
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.security.DigestInputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Collections
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

import libv2ray.Libv2ray

import org.json.JSONObject

/**
 * Subclasses must implement onErrorReceived, onMessageReceived and setNativeFlag; onFlagChanged is
 * an optional no-op hook, and buildClient throws unless a subclass overrides it.
 */
abstract class AppUtils : ChannelBridge {
    constructor(source: AppUtils) {
        Rect()
    }

    constructor()

    constructor(value: Int)

    /**
     * Refuses to build by default, so any subclass reached through buildClientWithCallbacks must
     * override this or the UnsupportedOperationException reaches the caller.
     */
    open fun buildClient(
        context: Context,
        looper: Looper,
        settings: ClientSettings,
        options: Any?,
        callbacks: ClientCallbacks,
        failedListener: ClientCallbacks,
    ): ApiClient {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    /**
     * Adapts this overload to buildClient by casting both listeners to ClientCallbacks; a listener
     * that does not implement ClientCallbacks fails here with ClassCastException before
     * buildClient runs.
     */
    open fun buildClientWithCallbacks(
        context: Context,
        looper: Looper,
        settings: ClientSettings,
        options: Any?,
        callbacks: ConnectionCallbacks,
        failedListener: OnConnectionFailedListener,
    ): ApiClient {
        return buildClient(context, looper, settings, options, callbacks as ClientCallbacks, failedListener as ClientCallbacks)
    }

    abstract fun onErrorReceived(error: Throwable)

    abstract fun onMessageReceived(channelMessage: ChannelMessage)

    open fun onFlagChanged(enabled: Boolean) {
    }

    abstract fun setNativeFlag(enabled: Boolean)

    companion object {
        // Orientations 0 and 1 both produce an OrientationImpl around the given AppUtils; any
        // other value, such as 2, is logged as invalid and yields null, so callers must handle
        // null.
        @JvmStatic
        fun forOrientation(layoutManager: AppUtils, orientation: Int): AppUtils? {
            return if (orientation != 0) {
                if (orientation == 1) OrientationImpl(layoutManager) else {
                    Logs.error("invalid orientation")
                    null
                }
            } else {
                OrientationImpl(layoutManager)
            }
        }

        // Returns an immutable one-element list; the element may be null, and add or set calls on
        // the result throw UnsupportedOperationException.
        @JvmStatic
        fun singletonList(obj: Any?): List<Any?> {
            return Collections.singletonList(obj)
        }

        // Alternates characters starting with first and accepts only inputs where first is as long
        // as second or one character longer: "ace" and "bd" give "abcde", while "ab" with "abc"
        // (difference -1) or "abcd" with "ab" (difference 2) are logged and return null.
        @JvmStatic
        fun interleaveStrings(first: String, second: String): String? {
            return if (first.length - second.length !in 0..1) {
                Logs.error("Invalid input received")
                null
            } else {
                // The capacity is the exact result length, so the builder never grows; the bound
                // check skips second on the last step when first is the longer string.
                buildString(first.length + second.length) {
                    for (i in first.indices) {
                        append(first[i])
                        if (second.length > i) {
                            append(second[i])
                        }
                    }
                }
            }
        }

        // Returns quietly for any non-null value; only a null reference is passed to
        // Checks.failNull along with the message.
        @JvmStatic
        fun checkNotNullWithMessage(any: Any?, message: String?) {
            if (any != null) return
            Checks.failNull(message)
        }

        // A null handler short-circuits to null. Otherwise the proxy implements only type, is
        // defined in AppUtils's class loader and is cast back to type; Proxy.newProxyInstance
        // rejects a type that is not an interface with IllegalArgumentException.
        @JvmStatic
        fun createProxy(type: Class<*>, handler: InvocationHandler?): Any? {
            if (handler == null) {
                return null
            }
            return type.cast(Proxy.newProxyInstance(AppUtils::class.java.classLoader, arrayOf(type), handler))
        }

        // Reads the stream into chunks that start at 128 bytes and grow fourfold below 4096 bytes
        // and twofold above, up to Integer.MAX_VALUE - 8 bytes in total.
        @Throws(IOException::class)
        @JvmStatic
        fun readAllBytes(input: InputStream): ByteArray {
            // Chunks are kept in read order so assembleChunks can take them from the front; 20 is
            // only the initial capacity of the deque.
            val list = ArrayDeque<ByteArray>(20)

            // Upper bound on total bytes; reaching it exits the loop and leads to the one-byte
            // probe at the end.
            val maxTotalBytes = Integer.MAX_VALUE - 8

            // highestOneBit(0) is 0, so this evaluates to max(128, 0) = 128, well under the 8 KiB
            // cap.
            var chunkCapacity =
                minOf(8 shl 10, maxOf(128, Integer.highestOneBit(0) * 2))

            var totalBytesRead = 0
            while (totalBytesRead < maxTotalBytes) {
                // The last chunk is trimmed to the remaining budget, so the total can never pass
                // maxTotalBytes.
                val chunkSize = minOf(chunkCapacity, maxTotalBytes - totalBytesRead)

                val chunkBuffer = ByteArray(chunkSize)
                list.add(chunkBuffer)

                var bytesReadInChunk = 0
                // read may return fewer bytes than requested, so this loop keeps filling the same
                // chunk; only a full chunk leads to the next, larger one.
                while (bytesReadInChunk < chunkSize) {
                    val bytesRead = input.read(chunkBuffer, bytesReadInChunk, chunkSize - bytesReadInChunk)
                    // At end of stream the current chunk may be partly or wholly unfilled, and
                    // totalBytesRead tells assembleChunks how many bytes are real.
                    if (bytesRead == -1) {
                        return assembleChunks(list, totalBytesRead)
                    }
                    bytesReadInChunk += bytesRead
                    totalBytesRead += bytesRead
                }

                // Traced: 128, 512, 2048, 8192 (2048 is still below 4096, so it quadruples), then
                // 16384, 32768 and so on. The Long product avoids Int overflow, and the result is
                // clamped to Integer.MAX_VALUE.
                val grownCapacity = chunkCapacity.toLong() * (if (chunkCapacity < 4096) 4 else 2)
                chunkCapacity = if (grownCapacity > Integer.MAX_VALUE) {
                    Integer.MAX_VALUE
                } else if (grownCapacity < Int.MIN_VALUE) {
                    Int.MIN_VALUE
                } else {
                    grownCapacity.toInt()
                }
            }

            // Exactly maxTotalBytes were read, and one probe byte tells whether the stream ended
            // there or still holds data that cannot fit.
            if (input.read() == -1) {
                return assembleChunks(list, maxTotalBytes)
            } else {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
        }

        // Joins the chunks in order into one array of totalBytesRead bytes, consuming them from
        // the deque; a first chunk of exactly that size is returned without copying. copyOf both
        // pads and truncates: for a total of 700 over chunks of 128, 512 and 2048, 128 bytes come
        // from the copy, 512 from the second chunk and 60 from the third; for a total of 50 with a
        // first chunk of 128, cap is negative and the truncated copy alone is the result.
        @JvmStatic
        fun assembleChunks(chunks: ArrayDeque<ByteArray>, totalBytesRead: Int): ByteArray {
            if (chunks.isEmpty()) {
                return ByteArray(0)
            }

            val chunk = chunks.remove()
            if (chunk.size == totalBytesRead) {
                return chunk
            }

            var cap = totalBytesRead - chunk.size
            val chunkBuffer = chunk.copyOf(totalBytesRead)

            while (cap > 0) {
                val chunk1 = chunks.remove()
                val min = minOf(cap, chunk1.size)
                // totalBytesRead - cap is the write position, that is, the bytes already placed.
                // The remaining chunks must hold at least cap more bytes, or remove() throws
                // NoSuchElementException.
                System.arraycopy(chunk1, 0, chunkBuffer, totalBytesRead - cap, min)
                cap -= min
            }

            return chunkBuffer
        }

        // Searches only the first size elements, which must be sorted ascending, and returns the
        // index of a match (any one of them if values repeat) or, when absent, the bitwise
        // complement of the insertion point, which is always negative. Example: [1, 3, 5], size 3,
        // value 4: mid 1 (3 < 4) sets low to 2, mid 2 (5 > 4) sets high to 1, the loop ends and
        // the result is ~2 = -3.
        @JvmStatic
        fun binarySearchInts(sortedArray: IntArray, size: Int, value: Int): Int {
            var low = 0
            var high = size - 1

            while (low <= high) {
                // ushr keeps the midpoint correct even when low + high overflows into the sign
                // bit.
                val mid = (low + high) ushr 1
                val midVal = sortedArray[mid]

                when {
                    midVal < value -> low = mid + 1  // Target in upper half
                    midVal > value -> high = mid - 1 // Target in lower half
                    else -> return mid               // Target found
                }
            }

            return low.inv()  // Target not found
        }

        // Same algorithm and return convention as binarySearchInts, over longs; a size larger than
        // the array can lead to ArrayIndexOutOfBoundsException.
        @JvmStatic
        fun binarySearchLongs(sortedArray: LongArray, size: Int, value: Long): Int {
            var low = 0
            var high = size - 1

            while (low <= high) {
                val mid = (low + high) ushr 1
                val midVal = sortedArray[mid]

                when {
                    midVal < value -> low = mid + 1  // Target in upper half
                    midVal > value -> high = mid - 1 // Target in lower half
                    else -> return mid               // Target found
                }
            }

            return low.inv()  // Target not found
        }

        // Header of a delta update: "PVP1".
        @JvmField
        val deltaMagic = byteArrayOf(80, 86, 80, 49)

        /** Empty int array used as a default. */
        @JvmField
        val emptyIntArray: IntArray = intArrayOf()

        /** Empty object array used as a default. */
        @JvmField
        val emptyObjectArray: Array<Any?> = arrayOf()

        @JvmField
        val lockObject = Any()

        @JvmField
        var counter = 0

        @JvmField
        val connectionCache = ConnectionCache(2)

        @JvmField
        var flagEnabled = false

        @JvmField
        val stateLock = Any()

        // Picks the service class from V2raySettings.serviceMode (2 proxy-only, 1 VPN) and sends
        // it STOP_SERVICE through startService; any other mode returns at once and leaves
        // activeConfig untouched. activeConfig is cleared right after the command is sent, without
        // waiting for the service to stop.
        @JvmStatic
        fun stopV2ray(context: Context) {
            val intent: Intent = when (V2raySettings.serviceMode) {
                2 -> Intent(context, V2rayProxyOnlyService::class.java)
                1 -> Intent(context, V2rayVPNService::class.java)
                else -> return
            }
            intent.putExtra("COMMAND", ServiceCommand.STOP_SERVICE)
            context.startService(intent)
            V2raySettings.activeConfig = null
        }

        // Returns -1 unless the state is V2RAY_CONNECTED and the mode is 1 or 2. Otherwise it
        // sends MEASURE_DELAY to the running service and blocks the calling thread on the latch
        // for up to 3000 ms while DelayReceiver, which is given the delay array and the latch,
        // waits for the broadcast.
        @JvmStatic
        fun getConnectedServerDelay(context: Context): Long {
            if (V2raySettings.connectionState == ConnectionState.V2RAY_CONNECTED) {
                val intent: Intent = when (V2raySettings.serviceMode) {
                    2 -> Intent(context, V2rayProxyOnlyService::class.java)
                    1 -> Intent(context, V2rayVPNService::class.java)
                    else -> return -1L
                }
                // A one-element array lets DelayReceiver store the result that this method reads
                // back; the value stays -1 if nothing is written.
                val delay = longArrayOf(-1L)
                val latch = CountDownLatch(1)
                intent.putExtra("COMMAND", ServiceCommand.MEASURE_DELAY)
                context.startService(intent)
                val receiver = DelayReceiver(delay, context, latch)
                // The action is prefixed with the package name, so the reply broadcast must carry
                // this exact action string.
                val filter = IntentFilter(context.packageName + ".CONNECTED_V2RAY_SERVER_DELAY")
                // API 26 and above register through ReceiverCompat; older versions use the plain
                // registerReceiver overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ReceiverCompat.register(context, receiver, filter)
                } else {
                    context.registerReceiver(receiver, filter)
                }
                try {
                    // A timeout gives -1. An interrupt is only printed, and the method then
                    // returns whatever is in delay[0], which is still -1 if no reply arrived.
                    if (!latch.await(3000L, TimeUnit.MILLISECONDS)) {
                        return -1L
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                return delay[0]
            }
            return -1L
        }

        // Measures through Libv2ray.measureOutboundDelay. The first attempt strips the "rules"
        // array from the "routing" object; if parsing fails, the "routing" key is missing or that
        // measurement throws, the error is logged and the normalized config is measured unchanged.
        // A failure in normalizeConfig or in the fallback measurement returns -1.
        @JvmStatic
        fun getServerDelay(config: String, url: String): Long {
            // The returned instance is discarded.
            CoreManager.getInstance()
            val delay: Long = try {
                val normalizedConfig = ConfigUtils.normalizeConfig(config)
                try {
                    val json = JSONObject(normalizedConfig)
                    val routing = json.getJSONObject("routing")
                    // routing is detached and put back after its rules are removed, so every other
                    // routing setting is kept.
                    routing.remove("rules")
                    json.remove("routing")
                    json.put("routing", routing)
                    Libv2ray.measureOutboundDelay(json.toString(), url)
                } catch (e: Exception) {
                    Log.e("getV2rayServerDelay", e.toString())
                    Libv2ray.measureOutboundDelay(normalizedConfig, url)
                }
            } catch (e: Exception) {
                Log.e("getV2rayServerDelayCore", e.toString())
                -1L
            }
            return delay
        }

        // Flattens a RemoteMessage into a map. Optional string fields appear only when present,
        // while "data", "ttl" and "sentTime" are always set; "data" is an empty map when the
        // message carries no data.
        @JvmStatic
        fun messageToMap(message: RemoteMessage): HashMap<String, Any?> {
            val map = HashMap<String, Any?>()
            val data = HashMap<String, Any?>()
            val bundle: BaseBundle = message.bundle
            // Keys are read from the raw bundle and renamed for the map: collapse_key becomes
            // collapseKey, google.to becomes to, and message_type becomes messageType.
            if (bundle.getString("collapse_key") != null) {
                map["collapseKey"] = bundle.getString("collapse_key")
            }
            if (bundle.getString("from") != null) {
                map["from"] = bundle.getString("from")
            }
            if (bundle.getString("google.to") != null) {
                map["to"] = bundle.getString("google.to")
            }
            if (message.messageId != null) {
                map["messageId"] = message.messageId
            }
            if (bundle.getString("message_type") != null) {
                map["messageType"] = bundle.getString("message_type")
            }
            if (!message.data.isEmpty()) {
                for (entry in message.data.entries) {
                    data[entry.key as String] = entry.value
                }
            }
            map["data"] = data
            // The bundle may hold the TTL as an Int or a String: 3600 and "3600" both give 3600,
            // while "abc" logs a warning and gives 0, as does a missing or differently typed
            // value.
            val ttlValue = bundle.get("google.ttl")
            val ttl: Int = if (ttlValue is Int) {
                ttlValue
            } else if (ttlValue is String) {
                try {
                    Integer.parseInt(ttlValue)
                } catch (e: NumberFormatException) {
                    Log.w("FirebaseMessaging", "Invalid TTL: $ttlValue")
                    0
                }
            } else {
                0
            }
            map["ttl"] = ttl
            // Same rules as the TTL, but the typed case must be a Long; an Int stored here falls
            // through to 0.
            val sentTimeValue = bundle.get("google.sent_time")
            val sentTime: Long = if (sentTimeValue is Long) {
                sentTimeValue
            } else if (sentTimeValue is String) {
                try {
                    java.lang.Long.parseLong(sentTimeValue)
                } catch (e: NumberFormatException) {
                    Log.w("FirebaseMessaging", "Invalid sent time: $sentTimeValue")
                    0L
                }
            } else {
                0L
            }
            map["sentTime"] = sentTime
            // "notification" and its nested "android" map appear only when message.notification is
            // non-null.
            if (message.notification != null) {
                val notification = message.notification
                val notificationMap = HashMap<String, Any?>()
                val androidMap = HashMap<String, Any?>()
                val title = notification.title
                val imageUrl = notification.imageUrl
                if (title != null) {
                    notificationMap["title"] = title
                }
                val titleLocKey = notification.titleLocKey
                if (titleLocKey != null) {
                    notificationMap["titleLocKey"] = titleLocKey
                }
                val titleLocArgs = notification.titleLocArgs
                if (titleLocArgs != null) {
                    notificationMap["titleLocArgs"] = titleLocArgs.asList()
                }
                val body = notification.body
                if (body != null) {
                    notificationMap["body"] = body
                }
                val bodyLocKey = notification.bodyLocKey
                if (bodyLocKey != null) {
                    notificationMap["bodyLocKey"] = bodyLocKey
                }
                val bodyLocArgs = notification.bodyLocArgs
                if (bodyLocArgs != null) {
                    notificationMap["bodyLocArgs"] = bodyLocArgs.asList()
                }
                val channelId = notification.channelId
                if (channelId != null) {
                    androidMap["channelId"] = channelId
                }
                val clickAction = notification.clickAction
                if (clickAction != null) {
                    androidMap["clickAction"] = clickAction
                }
                val color = notification.color
                if (color != null) {
                    androidMap["color"] = color
                }
                val smallIcon = notification.icon
                if (smallIcon != null) {
                    androidMap["smallIcon"] = smallIcon
                }
                // imageUrl is parsed into a Uri and written back as its string form; a null
                // imageUrl adds no key.
                val imageUri = if (imageUrl != null) Uri.parse(imageUrl) else null
                if (imageUri != null) {
                    androidMap["imageUrl"] = imageUri.toString()
                }
                val link = notification.link
                if (link != null) {
                    // link is stored through toString, so the map receives a string rather than
                    // the link object.
                    androidMap["link"] = link.toString()
                }
                val count = notification.notificationCount
                if (count != null) {
                    androidMap["count"] = count
                }
                val priority = notification.notificationPriority
                if (priority != null) {
                    androidMap["priority"] = priority
                }
                val sound = notification.sound
                if (sound != null) {
                    androidMap["sound"] = sound
                }
                val ticker = notification.ticker
                if (ticker != null) {
                    androidMap["ticker"] = ticker
                }
                val visibility = notification.visibility
                if (visibility != null) {
                    androidMap["visibility"] = visibility
                }
                val tag = notification.tag
                if (tag != null) {
                    androidMap["tag"] = tag
                }
                notificationMap["android"] = androidMap
                map["notification"] = notificationMap
            }
            return map
        }

        // Builds a RemoteMessage from arguments["message"]. That map and its "to" entry are
        // required: a missing one makes requireNonNull throw NullPointerException, a non-String
        // "to" throws ClassCastException, and an empty "to" is logged and yields null.
        @JvmStatic
        fun mapToMessage(arguments: Map<*, *>): RemoteMessage? {
            val messageObject = arguments["message"]
            Objects.requireNonNull(messageObject)
            val messageMap = messageObject as Map<*, *>
            val toObject = messageMap["to"]
            Objects.requireNonNull(toObject)
            val to = toObject as String
            val bundle = Bundle()
            val data = ArrayMap<String, String>(0)
            if (!TextUtils.isEmpty(to)) {
                bundle.putString("google.to", to)
                // Each optional field is cast before use, so a value of the wrong type, for
                // example a String ttl, throws ClassCastException.
                val collapseKey = messageMap["collapseKey"] as String?
                val messageId = messageMap["messageId"] as String?
                val messageType = messageMap["messageType"] as String?
                val ttl = messageMap["ttl"] as Int?
                val messageData = messageMap["data"] as Map<*, *>?
                if (collapseKey != null) {
                    bundle.putString("collapse_key", collapseKey)
                }
                if (messageType != null) {
                    bundle.putString("message_type", messageType)
                }
                if (messageId != null) {
                    bundle.putString("google.message_id", messageId)
                }
                // ttl goes into the bundle as a String, one of the two forms messageToMap accepts
                // when it reads "google.ttl" back.
                if (ttl != null) {
                    bundle.putString("google.ttl", ttl.toString())
                }
                if (messageData != null) {
                    data.clear()
                    @Suppress("UNCHECKED_CAST")
                    data.putAll(messageData as Map<String, String>)
                }
                // Data entries go in first and the header bundle is added over them, so a data key
                // equal to a header key such as google.to takes the header value.
                val dataBundle = Bundle()
                for ((key, value) in data) {
                    dataBundle.putString(key, value)
                }
                dataBundle.putAll(bundle)
                bundle.remove("from")
                return RemoteMessage(dataBundle)
            }
            Logs.error("Invalid to: $to")
            return null
        }

        // A DispatchException is unwrapped to its cause first. The context's
        // CoroutineExceptionHandler gets the error. If there is none, or the handler throws, the
        // error goes to RuntimeHelpers.handleOnPlatform.
        @JvmStatic
        fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
            var error = exception
            if (error is DispatchException) {
                error = error.cause
            }
            try {
                val handler = context[CoroutineExceptionHandler]
                if (handler != null) {
                    handler.handleException(context, error)
                    return
                }
            } catch (handlerError: Throwable) {
                // If the handler fails with a different exception, that failure is wrapped and
                // reported instead, with the original added to it as suppressed.
                if (error !== handlerError) {
                    val wrapped = RuntimeException("Exception while trying to handle coroutine exception", handlerError)
                    wrapped.addSuppressed(error)
                    error = wrapped
                }
                // A handler that rethrows the very same error object is reported here unwrapped.
                RuntimeHelpers.handleOnPlatform(context, error)
                return
            }
            RuntimeHelpers.handleOnPlatform(context, error)
        }

        // Runs the operation and turns I/O failures other than corruption into file errors.
        @JvmStatic
        suspend fun runFileOperation(file: File, operation: FileOperation): Any? {
            // execute is a suspend call; its result is returned as is, and exceptions other than
            // IOException pass through untouched.
            try {
                return operation.execute()
            } catch (e: IOException) {
                // CorruptionException is rethrown as is. Every other IOException is replaced by
                // RuntimeHelpers.fileException.
                if (e !is CorruptionException) {
                    // Whatever the file's existence, type, read and write permissions, the thrown
                    // exception comes from RuntimeHelpers.fileException(file, e) with the original
                    // IOException as its argument.
                    throw if (file.exists()) {
                        if (file.isFile) {
                            if (file.canRead()) {
                                if (file.canWrite()) RuntimeHelpers.fileException(file, e) else RuntimeHelpers.fileException(file, e)
                            } else {
                                if (file.canWrite()) RuntimeHelpers.fileException(file, e) else RuntimeHelpers.fileException(file, e)
                            }
                        } else {
                            if (file.canRead()) {
                                if (file.canWrite()) RuntimeHelpers.fileException(file, e) else RuntimeHelpers.fileException(file, e)
                            } else {
                                if (file.canWrite()) RuntimeHelpers.fileException(file, e) else RuntimeHelpers.fileException(file, e)
                            }
                        }
                    } else {
                        RuntimeHelpers.fileException(file, e)
                    }
                }
                throw e
            }
        }

        // Scans every entry of the named preferences file and returns the first String value whose
        // key contains keyPart. Non-String values are skipped, and no match gives null; this code
        // imposes no order on the entries, so with several matching keys the one returned is not
        // fixed here.
        @JvmStatic
        fun findPreferenceString(context: Context, prefsName: String, keyPart: String): String? {
            for ((key, value) in context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).all) {
                if (value is String && key.contains(keyPart)) {
                    return value
                }
            }
            return null
        }

        // Wires seven BasicMessageChannels for the webview View API, all sharing one codec: the
        // registrar's when it exists, otherwise a new StandardMessageCodec. With an api, the
        // channel at position n in the order below gets ViewApiHandler(api, n) for n from 0 to 6;
        // with a null api every handler is cleared.
        @JvmStatic
        fun setUpViewApi(messenger: BinaryMessenger, api: ViewProxyApi?) {
            val registrar = api?.registrar
            val codec: MessageCodec = if (registrar != null) registrar.getCodec() else StandardMessageCodec()
            val scrollToChannel = BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.View.scrollTo", codec)
            if (api != null) {
                scrollToChannel.setMessageHandler(ViewApiHandler(api, 0))
            } else {
                scrollToChannel.setMessageHandler(null)
            }
            val scrollByChannel = BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.View.scrollBy", codec)
            if (api != null) {
                scrollByChannel.setMessageHandler(ViewApiHandler(api, 1))
            } else {
                scrollByChannel.setMessageHandler(null)
            }
            val scrollPositionChannel = BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.View.getScrollPosition", codec)
            if (api != null) {
                scrollPositionChannel.setMessageHandler(ViewApiHandler(api, 2))
            } else {
                scrollPositionChannel.setMessageHandler(null)
            }
            val verticalScrollBarChannel = BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.View.setVerticalScrollBarEnabled", codec)
            if (api != null) {
                verticalScrollBarChannel.setMessageHandler(ViewApiHandler(api, 3))
            } else {
                verticalScrollBarChannel.setMessageHandler(null)
            }
            val horizontalScrollBarChannel = BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.View.setHorizontalScrollBarEnabled", codec)
            if (api != null) {
                horizontalScrollBarChannel.setMessageHandler(ViewApiHandler(api, 4))
            } else {
                horizontalScrollBarChannel.setMessageHandler(null)
            }
            val overScrollModeChannel = BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.View.setOverScrollMode", codec)
            if (api != null) {
                overScrollModeChannel.setMessageHandler(ViewApiHandler(api, 5))
            } else {
                overScrollModeChannel.setMessageHandler(null)
            }
            val insetListenerChannel = BasicMessageChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.View.setInsetListenerToSetInsetsToZero", codec)
            if (api != null) {
                insetListenerChannel.setMessageHandler(ViewApiHandler(api, 6))
                return
            }
            insetListenerChannel.setMessageHandler(null)
        }

        // Flips the bitmap for mirrored EXIF orientations; other orientations are returned unchanged.
        @JvmStatic
        fun applyExifOrientation(bitmap: Bitmap?, orientation: Int): Bitmap? {
            if (bitmap != null) {
                when (orientation) {
                    // Orientations 1, 3, 6 and 8 need no mirroring and fall out of the when, so
                    // the input is returned.
                    1, 3, 6, 8 -> {
                    }
                    2, 4, 5, 7 -> {
                        val width = bitmap.width
                        val height = bitmap.height
                        val matrix = Matrix()
                        when (orientation) {
                            // Scaling by -1 about the bitmap centre keeps the image in place: 2
                            // and 7 mirror left to right, and 4 and 5 mirror top to bottom.
                            2, 7 -> matrix.setScale(-1.0f, 1.0f, width / 2.0f, height / 2.0f)
                            4, 5 -> matrix.setScale(1.0f, -1.0f, width / 2.0f, height / 2.0f)
                            else -> return bitmap
                        }
                        // filter true smooths the resample. When createBitmap returns a new object
                        // the input is recycled, so callers must use only the returned bitmap
                        // afterwards.
                        val transformed = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
                        if (transformed !== bitmap) {
                            bitmap.recycle()
                        }
                        return transformed
                    }
                    else -> {
                        Log.e("ImageUtils", "Unknown EXIF orientation: $orientation")
                        return bitmap
                    }
                }
            }
            return bitmap
        }

        // Returns attr itself, not the resolved resource, when the current theme resolves it to a
        // value with a non-zero resourceId; otherwise it returns fallback, including when the
        // attribute is absent. resolveAttribute's Boolean result is not used.
        @JvmStatic
        fun resolveThemeAttribute(context: Context, attr: Int, fallback: Int): Int {
            val value = TypedValue()
            context.theme.resolveAttribute(attr, value, true)
            if (value.resourceId != 0) {
                return attr
            }
            return fallback
        }

        // Reads four RecyclerView styleable attributes, defaulting to orientation 1, span count 1
        // and both flags false. The TypedArray is recycled after the last read, so no reads may
        // follow that call.
        @JvmStatic
        fun readLayoutProperties(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): LayoutProperties {
            val properties = LayoutProperties()
            val array: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.RecyclerView, defStyleAttr, defStyleRes)
            properties.orientation = array.getInt(R.styleable.RecyclerView_android_orientation, 1)
            properties.spanCount = array.getInt(R.styleable.RecyclerView_spanCount, 1)
            properties.reverseLayout = array.getBoolean(R.styleable.RecyclerView_reverseLayout, false)
            properties.stackFromEnd = array.getBoolean(R.styleable.RecyclerView_stackFromEnd, false)
            array.recycle()
            return properties
        }

        // Reports false while the keyguard is locked, when either system service or the process
        // list is unavailable, and when no process named exactly like the package is at
        // IMPORTANCE_FOREGROUND; a process with a suffixed name such as package:remote does not
        // match.
        @JvmStatic
        fun isAppInForeground(context: Context): Boolean {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager?
            if (keyguardManager != null && keyguardManager.isKeyguardLocked) {
                return false
            }
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return false
            val runningAppProcesses = activityManager.runningAppProcesses ?: return false
            val packageName = context.packageName
            for (info in runningAppProcesses) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName == packageName) {
                    return true
                }
            }
            return false
        }

        // Checks whether the stored value (12-byte IV followed by ciphertext) decrypts with the key.
        @JvmStatic
        fun canDecryptStoredValue(context: Context, prefsName: String, keyPart: String, key: ByteArray): Boolean {
            // A missing preference entry falls through to false.
            val stored = findPreferenceString(context, prefsName, keyPart)
            if (stored != null) {
                val decoded: ByteArray
                try {
                    // Malformed input gives false.
                    decoded = Base64.decode(stored, Base64.DEFAULT)
                } catch (e: IllegalArgumentException) {
                    return false
                }
                // Decoded data of 12 bytes or fewer leaves no room for ciphertext and gives false.
                // With a 128-bit tag, GCM also needs at least 16 bytes after the IV, or doFinal
                // throws and the result is false.
                if (decoded.size > 12) {
                    try {
                        val iv = decoded.copyOfRange(0, 12)
                        val cipherText = decoded.copyOfRange(12, decoded.size)
                        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                        val spec = GCMParameterSpec(128, iv)
                        // AES needs a key of 16, 24 or 32 bytes; any other length throws during
                        // init and is reported as false.
                        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), spec)
                        // doFinal verifies the GCM tag, so a wrong key or altered data throws and
                        // becomes false; the decrypted bytes are discarded.
                        cipher.doFinal(cipherText)
                        return true
                    } catch (e: Throwable) {
                        // VirtualMachineError, such as OutOfMemoryError, is rethrown; any other
                        // Throwable means the value could not be decrypted.
                        if (e is VirtualMachineError) {
                            throw e
                        }
                        return false
                    }
                }
            }
            return false
        }

        // Fills info from the first track whose mime starts with "image/", using rotation 0 when
        // that track has no rotation-degrees key. If no such track exists info is left unchanged,
        // and any exception is logged and swallowed.
        @JvmStatic
        fun readHeifMetadata(info: ImageInfo, extractor: MediaExtractor) {
            try {
                val trackCount = extractor.trackCount
                var rotation = 0
                for (track in 0 until trackCount) {
                    val format: MediaFormat = extractor.getTrackFormat(track)
                    val mime = format.getString("mime")
                    if (mime != null && mime.startsWith("image/")) {
                        if (format.containsKey("rotation-degrees")) {
                            rotation = format.getInteger("rotation-degrees")
                        }
                        // Width and height start swapped and are swapped back unless the rotation
                        // is 90 or 270: raw 4000x3000 with rotation 90 gives width 3000 and height
                        // 4000, while rotation 0 or 180 gives 4000x3000.
                        var height = info.rawWidth
                        var width = info.rawHeight
                        if (rotation != 90 && rotation != 270) {
                            val swapped = width
                            width = height
                            height = swapped
                        }
                        info.height = height
                        info.width = width
                        info.rotation = rotation
                        return
                    }
                }
                return
            } catch (e: Exception) {
                Log.e("MediaMetadataReader", "Failed to decode HEIF image using MediaExtractor", e)
                return
            }
        }

        // Turns end of stream into EOFException, so header parsing never treats -1 as a byte
        // value.
        @Throws(IOException::class)
        @JvmStatic
        fun readByte(pushbackInputStream: PushbackInputStream): Int =
            pushbackInputStream.read().takeIf { it ->
                it != -1
            } ?: throw EOFException("Truncated gzip member")

        // Consumes one gzip member header and leaves the stream at the first byte of compressed
        // data. The first three bytes must be the gzip identification bytes and the deflate
        // method, and the reserved flag bits 0xE0 must be clear.
        @Throws(IOException::class)
        @JvmStatic
        fun skipGzipHeader(input: PushbackInputStream) {
            // Every header byte before the optional header CRC is fed to crc32, since that CRC
            // covers exactly those bytes.
            val crc32 = CRC32()
            fun readByteUpdatingCrc(): Int {
                val value = readByte(input)
                crc32.update(value)
                return value
            }
            // || short-circuits, so parsing stops at the first wrong byte.
            if (
                readByteUpdatingCrc() != 31 ||
                readByteUpdatingCrc() != 139 ||
                readByteUpdatingCrc() != 8
            ) {
                throw UpdateException("Invalid gzip header")
            }
            val flags = readByteUpdatingCrc()
            if (flags and 0xE0 != 0) {
                throw UpdateException("Invalid gzip header flags")
            }
            // Modification time, extra flags and OS byte: six bytes that are hashed but not
            // checked.
            repeat(6) { readByteUpdatingCrc() }
            if (flags and 0x04 != 0) {
                // The extra field length is little-endian: bytes 0x10, 0x00 give 16, and then that
                // many bytes are skipped.
                val extraLength =
                    readByteUpdatingCrc() or (readByteUpdatingCrc() shl 8)
                repeat(extraLength) { readByteUpdatingCrc() }
            }
            // The file name (0x08) and then the comment (0x10), in that fixed order, are each
            // skipped up to and including their zero terminator.
            intArrayOf(0x08, 0x10).forEach { flag ->
                if (flags and flag != 0) {
                    while (readByteUpdatingCrc() != 0) {
                        // Skip zero-terminated gzip header strings.
                    }
                }
            }
            if (flags and 0x02 != 0) {
                // The stored CRC is read with readByte, not readByteUpdatingCrc, so its own bytes
                // stay out of the checksum they are compared with; only the low 16 bits of the
                // CRC32 are kept, and both values are little-endian.
                val storedCrc = readByte(input) or (readByte(input) shl 8)
                val actualCrc = crc32.value.toInt() and 0xFFFF
                if (storedCrc != actualCrc) {
                    throw UpdateException("Invalid gzip header checksum")
                }
            }
        }

        // Rebuilds an APK from the installed one and a gzip-compressed delta, checking three
        // SHA-256 hex digests. The installed APK is fully hashed before the delta or output file
        // is opened, so a wrong base fails before the output is created. outputApkSize caps, and
        // must equal, the total number of bytes written.
        @Throws(IOException::class)
        @JvmStatic
        fun applyDeltaUpdate(
            installedApk: File,
            deltaFile: File,
            outputFile: File,
            installedApkSha256: String,
            deltaSha256: String,
            outputApkSha256: String,
            outputApkSize: Long,
        ) {
            val deltaDigest = MessageDigest.getInstance("SHA-256")
            val outputDigest = MessageDigest.getInstance("SHA-256")
            // The same RandomAccessFile is used first for hashing and then, through seek, for the
            // copy operations.
            RandomAccessFile(installedApk, "r").use { sourceApk ->
                val installedDigest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(65536)
                while (true) {
                    val bytesRead = sourceApk.read(buffer)
                    if (bytesRead < 0) {
                        break
                    }
                    installedDigest.update(buffer, 0, bytesRead)
                }
                // Plain string comparison, so the expected value must match Hex.encode's output
                // character for character.
                if (Hex.encode(installedDigest.digest()) != installedApkSha256) {
                    throw UpdateException("The installed APK checksum does not match")
                }

                // DigestInputStream sits above the buffered file stream, so deltaDigest covers
                // only bytes actually pulled by the layers above it; the PushbackInputStream
                // accepts up to 64 KiB of pushed-back bytes.
                PushbackInputStream(
                    DigestInputStream(BufferedInputStream(FileInputStream(deltaFile), 8192), deltaDigest),
                    65536,
                ).use { deltaAndChecksum ->
                    skipGzipHeader(deltaAndChecksum)
                    DataInputStream(BufferedInputStream(GzipMemberInputStream(deltaAndChecksum), 8192)).use {
                        delta ->
                        BufferedOutputStream(DigestOutputStream(FileOutputStream(outputFile), outputDigest), 8192).use {
                            output ->
                            applyDeltaOperations(
                                sourceApk = sourceApk,
                                delta = delta,
                                output = output,
                                maxReplacementBytes = outputApkSize,
                            )
                        }
                    }
                }
            }
            // These checks run only after every stream is closed; when they throw, the output file
            // has already been written.
            if (Hex.encode(deltaDigest.digest()) != deltaSha256) {
                throw UpdateException("The delta update checksum does not match")
            }
            if (Hex.encode(outputDigest.digest()) != outputApkSha256) {
                throw UpdateException("The reconstructed APK checksum does not match")
            }
        }

        // Operations: 0 ends the stream, 1 copies a range of the installed APK, 2 copies inline delta bytes.
        @Throws(IOException::class)
        @JvmStatic
        fun applyDeltaOperations(
            sourceApk: RandomAccessFile,
            delta: DataInputStream,
            output: BufferedOutputStream,
            maxReplacementBytes: Long,
        ) {
            // The decompressed stream must start with deltaMagic, and readFully throws
            // EOFException if fewer than four bytes exist.
            val magic = ByteArray(4)
            delta.readFully(magic)
            if (!magic.contentEquals(deltaMagic)) {
                throw UpdateException("Unknown delta update header")
            }

            val buffer = ByteArray(65536)
            var replacementBytes = 0L
            val sourceLength = sourceApk.length()

            while (true) {
                // Each operation starts with one unsigned byte, and the ints after it are
                // big-endian, as DataInputStream reads them.
                when (delta.readUnsignedByte()) {
                    0 -> break
                    1 -> {
                        // offset is a signed 32-bit value widened to Long, so offsets of 2 GiB or
                        // more arrive negative and are rejected.
                        val offset = delta.readInt().toLong()
                        val length = delta.readInt()
                        // Rejects ranges that leave the installed file: with sourceLength 1000,
                        // offset 900 and length 200 end at 1100 and throw, while offset 800 and
                        // length 200 end exactly at 1000 and pass.
                        if (
                            offset < 0 ||
                            length <= 0 ||
                            offset + length > sourceLength
                            ) {
                            throw UpdateException(
                                "Delta update copy is outside the installed APK"
                            )
                        }

                        // Copies use random access, so operations may refer to any part of the
                        // installed APK, in any order.
                        sourceApk.seek(offset)
                        replacementBytes = copyDeltaReplacement(
                            length = length,
                            replacementBytes = replacementBytes,
                            maxReplacementBytes = maxReplacementBytes,
                            read = sourceApk::readFully,
                            buffer = buffer,
                            output = output,
                        )
                    }
                    2 -> {
                        // Inline bytes follow the length within the delta itself, and the length
                        // is validated inside copyDeltaReplacement.
                        val length = delta.readInt()
                        replacementBytes = copyDeltaReplacement(
                            length = length,
                            replacementBytes = replacementBytes,
                            maxReplacementBytes = maxReplacementBytes,
                            read = delta::readFully,
                            buffer = buffer,
                            output = output,
                        )
                    }
                    else -> throw UpdateException("Unknown delta update operation")
                }
            }

            // The end marker is accepted only if the written total equals maxReplacementBytes
            // exactly and nothing follows it in the decompressed stream.
            if (replacementBytes != maxReplacementBytes || delta.read() != -1) {
                throw UpdateException(
                    "Delta update has an incorrect length or trailing data"
                )
            }
        }

        // Checks the running total before writing, so a non-positive or oversized length throws
        // without touching output. It copies in 64 KiB steps through the shared buffer, which must
        // hold at least 65536 bytes: length 150000 moves 65536, 65536, then 18928. read is a
        // readFully reference, so a source that runs short throws EOFException rather than copying
        // partial data.
        private inline fun copyDeltaReplacement(
            length: Int,
            replacementBytes: Long,
            maxReplacementBytes: Long,
            read: (ByteArray, Int, Int) -> Unit,
            buffer: ByteArray,
            output: BufferedOutputStream,
        ): Long {
            // The sum is taken in Long, so it cannot overflow near 2 GiB.
            val updatedReplacementBytes = replacementBytes + length.toLong()
            if (length <= 0 || updatedReplacementBytes > maxReplacementBytes) {
                throw UpdateException(
                    "Delta update exceeds the reconstructed APK size"
                )
            }
            var remaining = length
            while (remaining > 0) {
                val chunkSize = minOf(remaining, 65536)
                read(buffer, 0, chunkSize)
                output.write(buffer, 0, chunkSize)
                remaining -= chunkSize
            }
            return updatedReplacementBytes
        }

        // Hashes the whole file in 64 KiB reads and returns Hex.encode of the SHA-256 digest, the
        // same form applyDeltaUpdate compares its expected values against.
        @Throws(IOException::class)
        @JvmStatic
        fun File.sha256Hex(): String {
            return FileInputStream(this).use { input ->
                val digest = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(65536)
                while (true) {
                    val bytesRead = input.read(buffer)
                    if (bytesRead < 0) {
                        break
                    }
                    digest.update(buffer, 0, bytesRead)
                }
                Hex.encode(digest.digest())
            }
        }
    }
}
