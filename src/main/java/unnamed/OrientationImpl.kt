package unnamed

/** The AppUtils that forOrientation builds: it hands the callbacks on to its layout manager. */
class OrientationImpl(val layoutManager: AppUtils) : AppUtils(layoutManager) {
    override fun onErrorReceived(error: Throwable) {
        layoutManager.onErrorReceived(error)
    }

    override fun onMessageReceived(channelMessage: ChannelMessage) {
        layoutManager.onMessageReceived(channelMessage)
    }

    override fun setNativeFlag(enabled: Boolean) {
        layoutManager.setNativeFlag(enabled)
    }
}
