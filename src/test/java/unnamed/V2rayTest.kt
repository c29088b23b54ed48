/*
 * Drives AppUtils' stop and delay calls under Robolectric through shared V2raySettings state,
 * timing requests to a local HTTP server. Each test gets its own instance and so its own server,
 * stopped afterwards. Robolectric only records started services, so runStartedService runs the
 * recorded one by hand. connect first puts the settings in the connected state the calls check.
 */
package unnamed

import android.app.Application
import android.content.Intent
import android.os.Looper

import com.sun.net.httpserver.HttpServer

import dev.amirzr.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService
import dev.amirzr.flutter_v2ray_client.v2ray.services.V2rayVPNService

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class V2rayTest {
    private val config = """{"outbounds":[{"protocol":"freedom"}],"routing":{"rules":[{"type":"field"}]}}"""
    /**
     * Port 0 lets the system choose a free port; each request gets 204 with length -1, which sends
     * no body.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"
    private val application: Application = RuntimeEnvironment.getApplication()

    @Before
    fun connect() {
        V2raySettings.activeConfig = config
        V2raySettings.delayUrl = url
        V2raySettings.connectionState = ConnectionState.V2RAY_CONNECTED
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    /**
     * Takes the next queued start intent and runs create, then onStartCommand, on its class;
     * anything but the VPN service runs as proxy-only.
     */
    private fun runStartedService(): Intent {
        val intent = shadowOf(application).nextStartedService
        val service = if (intent.component!!.className == V2rayVPNService::class.java.name) V2rayVPNService::class.java else V2rayProxyOnlyService::class.java
        Robolectric.buildService(service, intent).create().startCommand(0, 0)
        return intent
    }

    @Test
    fun stopV2rayStopsTheServiceOfTheMode() {
        // Mode 1 must stop the VPN service and mode 2 the proxy-only one; connect reruns because
        // each stop clears config and state.
        for ((mode, service) in listOf(1 to V2rayVPNService::class.java, 2 to V2rayProxyOnlyService::class.java)) {
            connect()
            V2raySettings.serviceMode = mode
            AppUtils.stopV2ray(application)
            val intent = runStartedService()
            assertEquals(service.name, intent.component!!.className)
            assertEquals(ServiceCommand.STOP_SERVICE, intent.getSerializableExtra("COMMAND"))
            assertNull(V2raySettings.activeConfig)
            assertEquals(ConnectionState.V2RAY_DISCONNECTED, V2raySettings.connectionState)
        }
        // Mode 3 names no service: nothing starts and the config stays.
        V2raySettings.serviceMode = 3
        V2raySettings.activeConfig = config
        AppUtils.stopV2ray(application)
        assertNull(shadowOf(application).nextStartedService)
        assertEquals(config, V2raySettings.activeConfig)
    }

    @Test
    fun getConnectedServerDelayWaitsForTheServiceBroadcast() {
        V2raySettings.serviceMode = 2
        // Run off this thread: the call registers a receiver and returns only once the service's
        // broadcast is delivered, which needs the main looper idled here.
        val delay = Executors.newSingleThreadExecutor().submit<Long> { AppUtils.getConnectedServerDelay(application) }
        while (shadowOf(application).registeredReceivers.isEmpty() && !delay.isDone) {
            Thread.sleep(10)
        }
        runStartedService()
        while (!delay.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(delay.get() >= 0)
        V2raySettings.connectionState = ConnectionState.V2RAY_DISCONNECTED
        assertEquals(-1L, AppUtils.getConnectedServerDelay(application))
    }

    @Test
    fun getServerDelayMeasuresThroughTheCoreOrGivesMinusOne() {
        assertTrue(AppUtils.getServerDelay(config, url) >= 0)
        assertEquals(-1L, AppUtils.getServerDelay(" ", url))
        assertEquals(-1L, AppUtils.getServerDelay("""{"routing":{}}""", url))
        // Binds a free port and closes it at once, so nothing listens there and the request fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(-1L, AppUtils.getServerDelay(config, "http://127.0.0.1:$closedPort/"))
    }
}
