// Stand-in for the native proxy core (libv2ray), which is not rebuilt here. It checks that the
// config is a core config and times one HTTP request to url, made directly.
package libv2ray

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

object Libv2ray {
    /** Milliseconds that one GET of url takes; throws for a config without outbounds or a failed request. */
    @JvmStatic
    fun measureOutboundDelay(config: String, url: String): Long {
        // Only the outbounds key is checked; the config itself is never run.
        JSONObject(config).getJSONArray("outbounds")
        val start = System.currentTimeMillis()
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.responseCode
        } finally {
            connection.disconnect()
        }
        return System.currentTimeMillis() - start
    }
}
