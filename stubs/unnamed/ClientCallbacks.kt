// Stand-ins for Play services' client types (settings, connection callbacks, failed listener and
// the client that buildClient returns), which AppUtils.buildClient only passes along. The library
// is an AAR, which Maven leaves off the class path.
package unnamed

open class ClientSettings

/**
 * Empty, unlike Play services' ConnectionCallbacks with onConnected and onConnectionSuspended.
 */
interface ConnectionCallbacks

interface OnConnectionFailedListener

/** The callbacks type that buildClient takes. */
interface ClientCallbacks

/** The client that buildClient builds. */
open class ApiClient
