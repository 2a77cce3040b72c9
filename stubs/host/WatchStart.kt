// The app's start command on this machine, where Robolectric stands in for an Android device:
// `mvn -B test -Dtest=WatchStart` starts the stub server and opens WatchActivity with a link to
// the stub backend (-Dlink=<playback endpoint>, -Dplaylist=<playlist endpoint> to change them),
// plays the first playlist item, prints the player's events and writes target/watch.png.
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import com.bradavio.drmx.player.idleUntil
import com.bradavio.drmx.stubs.device.DeviceStandIns
import com.bradavio.drmx.stubs.server.StubServer
import com.bradavio.drmx.universalplayer.WatchActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WatchStart {
    @Test
    fun start() {
        StubServer.start()
        DeviceStandIns.install()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link") ?: StubServer.SESSION))
            .putExtra(WatchActivity.EXTRA_PLAYLIST, System.getProperty("playlist") ?: StubServer.PLAYLIST)
        val controller = Robolectric.buildActivity(WatchActivity::class.java, intent).setup()
        val activity = controller.get()
        val player = activity.player!!
        var ended = false
        player.core.onEvent = { ended = ended || it.name == "stop"; println("event ${it.name} ${it.contentId} at ${it.positionSeconds}s${it.errorCode?.let { code -> " ($code)" } ?: ""}") }
        player.onError = { code, message -> println("error $code: $message") }
        idleUntil { player.items.isNotEmpty() }
        println("playlist: " + player.items.joinToString { it.title })
        activity.requireViewById<View>(androidx.media3.ui.R.id.exo_play_pause).performClick()
        idleUntil(60_000) { player.core.media3Player.isPlaying }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/watch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/watch.png")
        idleUntil(300_000) { ended }
        controller.pause().stop().destroy()
    }
}
