package unnamed

import android.os.Bundle

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {
    @Test
    fun messageToMapGivesHeadersDataAndNotification() {
        val bundle = Bundle().apply {
            putString("from", "sender")
            putString("google.message_id", "id-1")
            putString("google.ttl", "60")
            putLong("google.sent_time", 1234L)
            putString("score", "7")
            putString("gcm.n.title", "Hello")
            putString("gcm.n.body_loc_args", """["a","b"]""")
            putString("gcm.n.link", "https://example.org/x")
            putString("gcm.n.notification_count", "3")
        }
        val map = AppUtils.messageToMap(RemoteMessage(bundle))
        assertEquals("sender", map["from"])
        assertEquals("id-1", map["messageId"])
        assertEquals(60, map["ttl"])
        assertEquals(1234L, map["sentTime"])
        assertEquals(mapOf("score" to "7"), map["data"])
        val notification = map["notification"] as Map<*, *>
        assertEquals("Hello", notification["title"])
        assertEquals(listOf("a", "b"), notification["bodyLocArgs"])
        assertEquals(mapOf("link" to "https://example.org/x", "count" to 3), notification["android"])

        val plain = AppUtils.messageToMap(RemoteMessage(Bundle().apply { putString("google.ttl", "soon") }))
        assertEquals(0, plain["ttl"])
        assertNull(plain["notification"])
    }

    @Test
    fun mapToMessageConvertsBack() {
        val fields = mapOf("to" to "topic", "collapseKey" to "news", "messageId" to "m-2", "ttl" to 30, "data" to mapOf("k" to "v"))
        val map = AppUtils.messageToMap(AppUtils.mapToMessage(mapOf("message" to fields))!!)
        assertEquals("topic", map["to"])
        assertEquals("news", map["collapseKey"])
        assertEquals("m-2", map["messageId"])
        assertEquals(30, map["ttl"])
        assertEquals(mapOf("k" to "v"), map["data"])
        assertNull(AppUtils.mapToMessage(mapOf("message" to mapOf("to" to ""))))
    }
}
