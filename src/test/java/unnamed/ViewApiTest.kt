/*
 * Checks that the View channels AppUtils.setUpViewApi registers act on views the registrar holds,
 * sending through a LocalMessenger with the registrar's codec.
 */
package unnamed

import android.view.View

import java.nio.ByteBuffer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewApiTest {
    private val channel = "dev.flutter.pigeon.webview_flutter_android.View."

    @Test
    fun viewChannelsActOnRegisteredViews() {
        val view = View(RuntimeEnvironment.getApplication())
        val registrar = ProxyApiRegistrar().apply { addInstance(view, 7L) }
        val codec = registrar.getCodec()
        val messenger = LocalMessenger()
        AppUtils.setUpViewApi(messenger, ViewProxyApi(registrar))
        fun send(method: String, message: ByteBuffer?) = codec.decodeMessage(messenger.send(channel + method, message)) as List<*>?

        assertEquals(listOf(null), send("scrollTo", codec.encodeMessage(listOf(view, 10, 20))))
        assertEquals(listOf(listOf(10L, 20L)), send("getScrollPosition", codec.encodeMessage(listOf(view))))
        // Hand-written list of one value: a type byte the base codec lacks, then the identifier
        // 99, under which nothing was registered; its reply has three items, not one.
        val unknownView = ByteBuffer.allocate(14).put(12).putInt(1).put(128.toByte()).putLong(99L).flip() as ByteBuffer
        assertEquals(3, send("getScrollPosition", unknownView)!!.size)

        // With a null api the channel answers null, as LocalMessenger does when no handler is set.
        AppUtils.setUpViewApi(messenger, null)
        assertNull(send("scrollTo", codec.encodeMessage(listOf(view, 0, 0))))
    }
}
