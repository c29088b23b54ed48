package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import java.util.concurrent.CountDownLatch

enum class ConnectionState {
    V2RAY_CONNECTED,
    V2RAY_DISCONNECTED,
}

/** Sent to the services as the "COMMAND" extra. */
enum class ServiceCommand {
    STOP_SERVICE,
    MEASURE_DELAY,
}

object V2raySettings {
    /** 1 runs the VPN service, 2 the proxy-only service. */
    @JvmField
    var serviceMode = 1

    @JvmField
    var activeConfig: String? = null

    @JvmField
    var connectionState = ConnectionState.V2RAY_DISCONNECTED

    /** The URL whose delay getConnectedServerDelay measures through the connected config. */
    @JvmField
    var delayUrl = "https://www.gstatic.com/generate_204"
}

object ConfigUtils {
    /** The config in the form the core takes; a blank config can't be used. */
    @JvmStatic
    fun normalizeConfig(config: String): String {
        require(config.isNotBlank()) { "The config is blank" }
        return config.trim()
    }
}

/** Takes the service's delay broadcast for getConnectedServerDelay, once. */
class DelayReceiver(
    private val delay: LongArray,
    private val context: Context,
    private val latch: CountDownLatch,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        delay[0] = intent.getLongExtra(CoreManager.EXTRA_DELAY, -1L)
        this.context.unregisterReceiver(this)
        latch.countDown()
    }
}

object ReceiverCompat {
    @JvmStatic
    fun register(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}
