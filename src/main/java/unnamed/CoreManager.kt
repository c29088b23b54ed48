package unnamed

import android.app.Service
import android.content.Intent

/** Runs the core for both services: they hand each command they are started with to it. */
class CoreManager private constructor() {
    fun onStartCommand(service: Service, intent: Intent?): Int {
        @Suppress("DEPRECATION")
        when (intent?.getSerializableExtra("COMMAND")) {
            ServiceCommand.STOP_SERVICE -> {
                V2raySettings.connectionState = ConnectionState.V2RAY_DISCONNECTED
                service.stopSelf()
            }
            ServiceCommand.MEASURE_DELAY -> Thread {
                val delay = AppUtils.getServerDelay(V2raySettings.activeConfig ?: "", V2raySettings.delayUrl)
                service.sendBroadcast(
                    Intent(service.packageName + ".CONNECTED_V2RAY_SERVER_DELAY")
                        .setPackage(service.packageName)
                        .putExtra(EXTRA_DELAY, delay)
                )
            }.start()
        }
        return Service.START_NOT_STICKY
    }

    companion object {
        const val EXTRA_DELAY = "DELAY"

        private val instance = CoreManager()

        @JvmStatic
        fun getInstance(): CoreManager = instance
    }
}
