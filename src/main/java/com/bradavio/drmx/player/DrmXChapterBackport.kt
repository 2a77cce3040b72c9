/*
 * Releases a resource by picking a close method from its runtime type. Executors get a shutdown
 * that blocks until they terminate.
 */
package com.bradavio.drmx.player

import android.content.ContentProviderClient
import android.content.res.TypedArray
import android.drm.DrmManagerClient
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.os.Build

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

/** Releases a resource through whichever close or release method its type offers. */
object DrmXChapterBackport {
    /**
     * Branches are tested in order, so any object that implements AutoCloseable is closed through
     * close() even if it also matches a later type.
     */
    fun close(obj: Any?) {
        when (obj) {
            is AutoCloseable -> obj.close()
            is ExecutorService -> shutdownExecutor(obj)
            is TypedArray -> obj.recycle()
            is MediaMetadataRetriever -> obj.release()
            is MediaDrm -> obj.release()
            is DrmManagerClient -> obj.release()
            is ContentProviderClient -> obj.release()
            else -> unsupported(obj)
        }
    }

    /**
     * Reached for null and for every type not listed in close.
     */
    fun unsupported(obj: Any?) {
        throw IllegalArgumentException()
    }

    fun shutdownExecutor(executorService: ExecutorService) {
        // Above API level M, the shared common pool is left running and is not shut down.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M &&
            executorService == ForkJoinPool.commonPool()
        ) {
            return
        }
        var terminated = executorService.isTerminated
        if (!terminated) {
            executorService.shutdown()

            // The call to 'shutdown' should happen before this
            var interrupted = false
            while (!terminated) {
                try {
                    // Waits in one-day slices and loops until termination is confirmed.
                    terminated = executorService.awaitTermination(1, TimeUnit.DAYS)
                } catch (e: InterruptedException) {
                    // The first interrupt escalates to shutdownNow once; later interrupts only
                    // keep the loop waiting.
                    if (!interrupted) {
                        executorService.shutdownNow()
                        interrupted = true
                    }
                }
            }

            // If we had interruptions, set the interrupt flag
            if (interrupted) {
                // Restores the interrupt status that the catch block swallowed.
                Thread.currentThread().interrupt()
            }
        }
    }
}
