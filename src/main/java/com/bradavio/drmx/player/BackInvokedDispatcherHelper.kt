/*
 * Exposes a WatchActivity's OnBackInvokedDispatcher through a helper that may only be used on API
 * 33 (Tiramisu) or newer.
 */
package com.bradavio.drmx.player

import android.os.Build
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi
import com.bradavio.drmx.universalplayer.WatchActivity

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
internal object BackInvokedDispatcherHelper {
    fun onBackInvokedDispatcher(activity: WatchActivity): OnBackInvokedDispatcher = activity.onBackInvokedDispatcher
}
