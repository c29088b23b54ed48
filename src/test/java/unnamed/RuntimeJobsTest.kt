package unnamed

import androidx.datastore.core.CorruptionException

import java.io.File
import java.io.IOException

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.runBlocking

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RuntimeJobsTest {
    private val thread = Thread.currentThread()
    private val platformHandler = thread.uncaughtExceptionHandler
    private val reported = ArrayList<Throwable>()

    init {
        thread.setUncaughtExceptionHandler { _, e -> reported.add(e) }
    }

    @After
    fun restoreHandler() {
        thread.uncaughtExceptionHandler = platformHandler
    }

    @Test
    fun handleCoroutineExceptionRoutesTheError() {
        val error = IllegalStateException("failed")
        val handled = ArrayList<Throwable>()
        AppUtils.handleCoroutineException(CoroutineExceptionHandler { _, e -> handled.add(e) }, DispatchException(error))
        assertEquals(listOf(error), handled)

        val handlerError = IllegalArgumentException("handler failed")
        AppUtils.handleCoroutineException(CoroutineExceptionHandler { _, _ -> throw handlerError }, error)
        AppUtils.handleCoroutineException(EmptyCoroutineContext, error)
        assertSame(handlerError, reported[0].cause)
        assertSame(error, reported[0].suppressed.single())
        assertSame(error, reported[1])
        assertEquals(2, reported.size)
    }

    @Test
    fun runFileOperationTurnsIoFailuresIntoFileErrors() = runBlocking {
        val file = File("store.pb")
        assertEquals("read", AppUtils.runFileOperation(file, FileOperation { "read" }))
        val failure = IOException("disk")
        val fileError = assertThrows(IOException::class.java) { runBlocking { AppUtils.runFileOperation(file, FileOperation { throw failure }) } }
        assertSame(failure, fileError.cause)
        assertTrue(fileError.message!!.contains(file.absolutePath))
        val corruption = CorruptionException("corrupt")
        assertSame(corruption, assertThrows(CorruptionException::class.java) { runBlocking { AppUtils.runFileOperation(file, FileOperation { throw corruption }) } })
    }
}
