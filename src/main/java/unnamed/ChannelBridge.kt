package unnamed

/**
 * What AppUtils implements towards its channel. AppUtils declares the callbacks itself, so the
 * interface holds none.
 */
interface ChannelBridge

/** The message handed to AppUtils.onMessageReceived. */
class ChannelMessage
