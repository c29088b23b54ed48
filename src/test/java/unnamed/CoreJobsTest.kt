package unnamed

import android.content.Context
import android.os.Looper

import java.io.ByteArrayInputStream
import java.lang.reflect.InvocationHandler

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private class Callbacks : ConnectionCallbacks, OnConnectionFailedListener, ClientCallbacks

    private class LayoutManager : AppUtils() {
        var flag = false
        val client = ApiClient()

        override fun onErrorReceived(error: Throwable) {}

        override fun onMessageReceived(channelMessage: ChannelMessage) {}

        override fun setNativeFlag(enabled: Boolean) {
            flag = enabled
        }

        override fun buildClient(context: Context, looper: Looper, settings: ClientSettings, options: Any?, callbacks: ClientCallbacks, failedListener: ClientCallbacks): ApiClient = client
    }

    @Test
    fun forOrientationBuildsAHelperThatHandsOnForZeroAndOneOnly() {
        val manager = LayoutManager()
        AppUtils.forOrientation(manager, 1)!!.setNativeFlag(true)
        assertTrue(manager.flag)
        assertSame(manager, (AppUtils.forOrientation(manager, 0) as OrientationImpl).layoutManager)
        assertNull(AppUtils.forOrientation(manager, 2))
    }

    @Test
    fun singletonListAndInterleaveStrings() {
        assertEquals(listOf("x"), AppUtils.singletonList("x"))
        assertEquals("abcde", AppUtils.interleaveStrings("ace", "bd"))
        assertNull(AppUtils.interleaveStrings("ab", "cde"))
    }

    @Test
    fun checkNotNullWithMessageThrowsOnlyForNull() {
        AppUtils.checkNotNullWithMessage("value", "unused")
        assertEquals("missing", assertThrows(NullPointerException::class.java) { AppUtils.checkNotNullWithMessage(null, "missing") }.message)
    }

    @Test
    fun createProxyCallsTheHandler() {
        val proxy = AppUtils.createProxy(Comparator::class.java, InvocationHandler { _, _, args -> (args[0] as String).length }) as Comparator<Any?>
        assertEquals(3, proxy.compare("abc", null))
        assertNull(AppUtils.createProxy(Comparator::class.java, null))
    }

    @Test
    fun readAllBytesReadsEveryByteAcrossChunks() {
        val bytes = ByteArray(10000) { (it * 31).toByte() }
        assertArrayEquals(bytes, AppUtils.readAllBytes(ByteArrayInputStream(bytes)))
        assertEquals(0, AppUtils.readAllBytes(ByteArrayInputStream(ByteArray(0))).size)
    }

    @Test
    fun binarySearchesGiveTheIndexOrTheInvertedInsertionPoint() {
        val ints = intArrayOf(1, 3, 5, 7)
        assertEquals(2, AppUtils.binarySearchInts(ints, 4, 5))
        assertEquals(-3, AppUtils.binarySearchInts(ints, 4, 4))
        assertEquals(-3, AppUtils.binarySearchInts(ints, 2, 7))
        val longs = longArrayOf(1L, 3L, 5L)
        assertEquals(0, AppUtils.binarySearchLongs(longs, 3, 1L))
        assertEquals(-4, AppUtils.binarySearchLongs(longs, 3, 9L))
    }

    @Test
    fun buildClientWithCallbacksHandsOnToTheSubclass() {
        val manager = LayoutManager()
        val context = RuntimeEnvironment.getApplication()
        val looper = Looper.getMainLooper()
        assertSame(manager.client, manager.buildClientWithCallbacks(context, looper, ClientSettings(), null, Callbacks(), Callbacks()))
        assertThrows(UnsupportedOperationException::class.java) {
            OrientationImpl(manager).buildClientWithCallbacks(context, looper, ClientSettings(), null, Callbacks(), Callbacks())
        }
    }
}
