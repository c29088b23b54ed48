package unnamed

import java.io.File
import java.io.IOException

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
        AppUtils.handleCoroutineException(qa(cq.g to e1 { handled.add(it) }), ve(error))
        assertEquals(listOf(error), handled)

        val handlerError = IllegalArgumentException("handler failed")
        AppUtils.handleCoroutineException(qa(cq.g to e1 { throw handlerError }), error)
        AppUtils.handleCoroutineException(qa(), error)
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
        val corruption = cb("corrupt")
        assertSame(corruption, assertThrows(cb::class.java) { runBlocking { AppUtils.runFileOperation(file, FileOperation { throw corruption }) } })
    }
}
