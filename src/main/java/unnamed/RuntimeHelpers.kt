package unnamed

import java.io.File
import java.io.IOException

import kotlin.coroutines.CoroutineContext

/** The file operation that runFileOperation runs. */
fun interface FileOperation {
    suspend fun execute(): Any?
}

object RuntimeHelpers {
    /** Gives error to the current thread's uncaught-exception handler. */
    @JvmStatic
    fun handleOnPlatform(context: CoroutineContext, error: Throwable) {
        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler?.uncaughtException(thread, error)
    }

    @JvmStatic
    fun fileException(file: File, cause: IOException): IOException =
        IOException("File operation failed on ${file.absolutePath}", cause)
}
