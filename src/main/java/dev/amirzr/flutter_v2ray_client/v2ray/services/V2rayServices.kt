package dev.amirzr.flutter_v2ray_client.v2ray.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

import unnamed.CoreManager

/** The service of mode 1; CoreManager carries out its commands. */
class V2rayVPNService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        CoreManager.getInstance().onStartCommand(this, intent)
}

/** The service of mode 2; CoreManager carries out its commands. */
class V2rayProxyOnlyService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
        CoreManager.getInstance().onStartCommand(this, intent)
}
