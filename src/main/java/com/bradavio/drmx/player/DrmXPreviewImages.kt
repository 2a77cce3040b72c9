/*
 * A load cancels the view's earlier task and runs DrmXPresentationCache.image on the single worker
 * thread that every instance shares. It then posts the bitmap to the main looper. There, the
 * pending map decides whether the result is still wanted, and clear() cancels everything in
 * flight.
 */
package com.bradavio.drmx.player

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Loads posters off the main thread; only the latest load for each view reports back. */
internal class DrmXPreviewImages {
    companion object {
        /**
         * A daemon thread, so a queued fetch never keeps the process alive.
         */
        private val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "drmx-preview-images").apply { isDaemon = true }
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /** Touched on the main thread only. */
    private val pending = HashMap<ImageView, Future<*>>()

    fun load(url: String?, target: ImageView, done: (Bitmap?) -> Unit) {
        pending.remove(target)?.cancel(false)
        val context = target.context.applicationContext
        // The posted check runs on the main thread only after this load() returns, so task and
        // pending[target] are set by then.
        lateinit var task: Future<*>
        task = worker.submit {
            // A null url skips the fetch and still reports back, with a null bitmap.
            val bitmap = url?.let { DrmXPresentationCache.image(context, it) }
            main.post { if (pending[target] === task) { pending.remove(target); done(bitmap) } }
        }
        pending[target] = task
    }

    fun clear() {
        pending.values.forEach { it.cancel(false) }
        pending.clear()
    }
}
