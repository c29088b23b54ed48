// Stand-in for the coroutine runtime's DispatchException, which kotlinx.coroutines keeps internal:
// the failure of a dispatched task, wrapped as its cause.
package unnamed

class DispatchException(override val cause: Throwable) : RuntimeException(cause)
