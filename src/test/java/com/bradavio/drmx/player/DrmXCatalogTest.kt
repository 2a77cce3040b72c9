/*
 * Runs DrmXCatalogClient and DrmXPresentationCache against the local StubServer. A catalogue
 * answer becomes playlist items with chapters, transcript and artwork. Bad endpoints, credentials
 * and replies are refused. Artwork is fetched once into a file cache named by URL hash, which the
 * playlist posters then read. The load helper idles until the client's callback has fired before
 * returning.
 */
package com.bradavio.drmx.player

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.bradavio.drmx.stubs.server.StubServer
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrmXCatalogTest {
    private val context = RuntimeEnvironment.getApplication()
    private val images = "${StubServer.ORIGIN}/images/vod-plain"

    @Before
    fun server() { StubServer.start() }

    /**
     * The client is closed by use() after the wait. single() fails the test if the callback
     * reported more than once.
     */
    private fun load(endpoint: String, headers: Map<String, String> = emptyMap()): Result<List<DrmXPlaylistItem>> {
        val results = mutableListOf<Result<List<DrmXPlaylistItem>>>()
        DrmXCatalogClient().use { it.load(endpoint, headers) { result -> results += result }; idleUntil { results.isNotEmpty() } }
        return results.single()
    }

    @Test
    fun catalogLoadsItemsWithChaptersTranscriptAndPresentationOverHttps() {
        val items = load(StubServer.CATALOG, mapOf("Authorization" to "Bearer viewer")).getOrThrow()
        assertEquals(StubServer.CATALOGUE.map { it.id() }, items.map { it.contentId })
        val first = items.first()
        assertEquals("Plain VOD" to "vod", first.title to first.contentType)
        assertEquals(listOf(DrmXChapter(0, "Part 1"), DrmXChapter(2000, "Part 2"), DrmXChapter(4000, "Part 3")), first.chapters)
        assertEquals(listOf(DrmXTranscriptCue(0, "Caption 1"), DrmXTranscriptCue(2000, "Caption 2"), DrmXTranscriptCue(4000, "Caption 3")), first.transcript)
        // Thumbnail cues last two seconds each: index i covers i*2000 to i*2000+2000 ms, so
        // thumb-2 spans 4000 to 6000.
        assertEquals(DrmXPresentation("$images/poster.png", (0..2).map { DrmXThumbnailCue(it * 2000L, it * 2000L + 2000, "$images/thumb-$it.png") }), first.presentation)
    }

    @Test
    fun catalogRefusesHttpEndpointsClientCredentialsAndFailedAnswers() {
        DrmXCatalogClient().use { client ->
            assertThrows(IllegalArgumentException::class.java) { client.load("http://localhost/catalog") {} }
            assertThrows(IllegalArgumentException::class.java) { client.load(StubServer.CATALOG, mapOf("x-drmx-client-secret" to "s")) {} }
        }
        // A missing path comes back as a failed Result, not a throw.
        assertTrue(load("${StubServer.ORIGIN}/missing").exceptionOrNull() is IllegalArgumentException)
        // 500 items are accepted and 501 fail, so the limit sits exactly at 500.
        assertEquals(500, load("${StubServer.CATALOG}?items=500").getOrThrow().size)
        assertTrue(load("${StubServer.CATALOG}?items=501").isFailure)
    }

    /**
     * Rebuilds the cache's file name: the lowercase hex SHA-256 of the URL, under
     * noBackupFilesDir/drmx-artwork-v1.
     */
    private fun cached(url: String) = File(File(context.noBackupFilesDir, "drmx-artwork-v1"),
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })

    @Test
    fun artworkIsDownloadedOnceThenServedFromCacheToThePlaylistPosters() {
        val poster = "$images/poster.png"
        val refused = listOf("$images/thumb-1.png?type=text/html", "$images/thumb-2.png?w=2049&h=36")
        val counts = mutableListOf<Pair<Int, Int>>()
        // Four images: the poster, one good thumbnail, and two URLs whose query makes the server's
        // answer unacceptable. The progress callback receives loaded and total counts.
        DrmXPresentationCache(context).prefetch(DrmXPresentation(poster, (listOf("$images/thumb-0.png") + refused)
            .mapIndexed { i, url -> DrmXThumbnailCue(i * 2000L, i * 2000L + 2000, url) })) { loaded, total -> counts += loaded to total }
        idleUntil { counts.isNotEmpty() }
        // A single progress report of 2 of 4. Only the accepted images left files.
        assertEquals(listOf(2 to 4), counts)
        assertTrue(cached(poster).isFile && cached("$images/thumb-0.png").isFile && refused.none { cached(it).exists() })

        // The poster's cache entry now holds the thumbnail's 64x36 picture: a poster of that size
        // can only have come from the cache, as the server's poster is 160x90.
        cached("$images/thumb-0.png").copyTo(cached(poster), overwrite = true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = DrmXUniversalPlayerView(activity).also(activity::setContentView)
        // An authenticate that never calls back keeps playback from starting, so only the playlist
        // panel is exercised.
        val player = DrmXUniversalPlayer(view, "https://localhost/playback", "artwork", authenticate = { _, _ -> null })
        player.loadPlaylist(listOf(DrmXPlaylistItem("a", "A", presentation = DrmXPresentation(poster)),
            DrmXPlaylistItem("b", "B", presentation = DrmXPresentation(refused[0]))))
        // Collects image views that are the first child of their parent and not buttons, taken
        // here as each row's poster.
        fun posters(v: View): List<ImageView> = if (v is ViewGroup) (0 until v.childCount).flatMap { posters(v.getChildAt(it)) }
            else listOfNotNull((v as? ImageView)?.takeIf { it !is ImageButton && (it.parent as ViewGroup).getChildAt(0) === it })
        idleUntil { posters(view.playlistPanel).all { it.drawable != null } }
        val (first, second) = posters(view.playlistPanel)
        assertEquals(64 to 36, (first.drawable as BitmapDrawable).bitmap.let { it.width to it.height })
        // The second item's poster URL was refused, so its row shows a ControlIcon drawable
        // instead of a bitmap.
        assertTrue(second.drawable is ControlIcon)
        player.close()
    }
}
