/*
 * Runs actions on an executor and returns their results through dispatch, counting in-flight tasks
 * so close can defer executor shutdown until the last delivered callback finishes. pending and
 * closing are shared under lock.
 */
package com.bradavio.drmx.player

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

internal class PlaybackSessionTasks(
    private val executor: ExecutorService,
    private val dispatch: (Runnable) -> Boolean
) : AutoCloseable {
    private val lock = Any()
    private var pending = 0
    private var closing = false

    fun <T> submit(
        allowDuringClose: Boolean = false,
        action: () -> T,
        callback: (Result<T>) -> Unit
    ) {
        // While closing, work is only accepted if allowed and the executor is still alive.
        val accepted = synchronized(lock) {
            // The executor is shut down once pending reaches zero while closing, so later work is
            // refused even when allowDuringClose is set.
            if (closing && (!allowDuringClose || pending == 0)) false
            else {
                pending++
                true
            }
        }
        if (!accepted) {
            // Refusals are dispatched without touching pending.
            dispatch(Runnable {
                callback(Result.failure(IllegalStateException("The playback session client is closed.")))
            })
            return
        }
        try {
            executor.execute {
                val result = runCatching(action)
                deliver(callback, result)
            }
        } catch (error: RejectedExecutionException) {
            deliver(callback, Result.failure(error))
        }
    }

    private fun <T> deliver(callback: (Result<T>) -> Unit, result: Result<T>) {
        val delivered = dispatch(Runnable {
            try {
                callback(result)
            } finally {
                finish()
            }
        })
        // If dispatch declines the runnable, its finally never runs, so finish is called here to
        // keep pending balanced.
        if (!delivered) finish()
    }

    private fun finish() {
        synchronized(lock) {
            pending--
            if (closing && pending == 0) executor.shutdown()
        }
    }

    override fun close() {
        synchronized(lock) {
            closing = true
            if (pending == 0) executor.shutdown()
        }
    }
}
