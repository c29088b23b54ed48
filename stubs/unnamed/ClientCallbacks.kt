// Stand-ins for Play services' client types (settings, connection callbacks, failed listener),
// which AppUtils.buildClient only passes along.
package unnamed

/** Client settings. */
open class f2

/** Connection callbacks. */
interface up

/** Connection-failed listener. */
interface vp

/** The callbacks type that buildClient takes. */
interface ClientCallbacks
