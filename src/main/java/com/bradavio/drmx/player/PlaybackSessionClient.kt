/*
 * Sends JSON requests to a customer backend to create streaming and offline DRM sessions, release
 * them, poll heartbeats, and fetch player configuration and playlists. Each public call checks its
 * arguments on the caller's thread, where a bad argument throws immediately. It then hands a
 * network action and a callback to PlaybackSessionTasks, which is built from the executor and the
 * handler's post method. Every request goes through the private URL.request helper, and every URL
 * the server returns must pass the same HTTPS rule as the endpoint. close shuts the task queue,
 * and only release is submitted with allowDuringClose.
 */
package com.bradavio.drmx.player

import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class PlaybackSessionClient(
  private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
  private val callbackHandler: Handler = Handler(Looper.getMainLooper())
) : AutoCloseable {
  /**
   * With the default single-thread executor, the submitted requests run one at a time.
   */
  private val tasks = PlaybackSessionTasks(executor, callbackHandler::post)

  /**
   * Creates a licensed session through the customer's authenticated backend. Never pass DRM-X Site
   * Key or Access Key values as [customerAuthenticationHeaders]; keep those only on your backend.
   */
  fun createStreamingSession(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    contentType: String = "vod",
    customerAuthenticationHeaders: Map<String, String> = emptyMap(),
    callback: PlaybackSessionCallback
  ) {
    // The public overload always sends a null deviceClass. Because org.json's put with a null
    // value removes the key, no deviceClass field is sent in that case.
    createStreamingSession(
        endpoint,
        contentId,
        capabilities,
        contentType,
        customerAuthenticationHeaders,
        deviceClass = null,
        callback)
  }

  internal fun createStreamingSession(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    contentType: String,
    customerAuthenticationHeaders: Map<String, String>,
    deviceClass: String?,
    callback: PlaybackSessionCallback
  ) {
    // The limit counts encoded bytes, not characters. For example, 67 three-byte characters make
    // 201 bytes and are rejected.
    require(contentId.isNotBlank() && contentId.toByteArray().size <= 200) {
      "Provide a Content ID between 1 and 200 UTF-8 bytes."
    }
    require(contentType in setOf("vod", "live")) { "Use vod or live as the content type." }
    // The wireName of this DRM system is sent in the request and compared against both DRM fields
    // of the response.
    val drm = DrmXDrmSystem.fromCapabilities(capabilities)
    // The endpoint is checked before submission, so a bad URL throws to the caller and never
    // reaches the callback.
    val uri = endpoint.requireHttpsEndpoint()
    tasks.submit(
        action = {
          val body =
              JSONObject()
                  .put("deviceSdk", true)
                  .put("contentId", contentId)
                  .put("contentType", contentType)
                  .put("drmSystem", drm.wireName)
                  .put("playbackMode", "streaming")
                  .put(
                      "platformCapabilities",
                      capabilities.toJson().put("deviceClass", deviceClass)
                  )
                  .toString()
          val details = uri.toURL().request(body, customerAuthenticationHeaders)
          if (details.status !in 200..299) throw details.parseProblem()
          PlaybackSessionJson.parse(details.body).also { session ->
            val authenticatedNativeLaunch =
                contentId == "@native-launch" &&
                    customerAuthenticationHeaders.containsKey("X-DRMX-Launch-Proof")
            // The content ID normally has to echo the request. The one exception is a request for
            // "@native-launch" that carries an X-DRMX-Launch-Proof header, which accepts any
            // non-blank ID from the server.
            require(
                session.contentId == contentId ||
                    (authenticatedNativeLaunch && session.contentId.isNotBlank())
            ) {
              "The session Content ID did not match the request."
            }
            require(
                session.drmSystem == drm.wireName && session.drm.system == drm.wireName
            ) {
              "The DRM system returned by the server must match the requested system."
            }
            // release() always posts and builds its header from this authorization value, so a
            // blank value or another method is refused here.
            require(
                session.release.method.equals("POST", ignoreCase = true) &&
                    session.release.authorization.value.isNotBlank()
            ) {
              "The Android SDK requires the Contract v1 release method."
            }
            // These checks run inside the action, so an insecure URL in the response is handled by
            // the task queue rather than thrown to the caller. The heartbeat is optional and is
            // skipped when absent.
            session.manifestUrl.requireHttpsEndpoint()
            session.drm.licenseServerUrl.requireHttpsEndpoint()
            session.release.url.requireHttpsEndpoint()
            session.heartbeat?.url?.requireHttpsEndpoint()
          }
        },
        callback = callback::complete)
  }

  /** Creates an offline license session through the customer's backend for [operation]. */
  fun createOfflineLicenseSession(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    operation: OfflineLicenseOperation,
    offlineLicenseId: String? = null,
    customerAuthenticationHeaders: Map<String, String> = emptyMap(),
    callback: OfflineLicenseSessionCallback
  ) {
    require(contentId.isNotBlank() && contentId.toByteArray().size <= 200) {
      "Provide a Content ID between 1 and 200 UTF-8 bytes."
    }
    // Offline licenses need capabilities that report persistent state.
    require(capabilities.persistentState) {
      "Use WidevineCapabilities.offlinePlaybackCapabilities() for offline licenses."
    }
    // The platform name is lowercased before the check, so "Android-Tablet" passes.
    require(
        capabilities.clientPlatform.lowercase() in
            listOf("android", "android-phone", "android-tablet")
    ) { "Offline DRM is supported on Android phones and tablets only." }
    // Only ACQUIRE may omit the stored ID. RENEW or RELEASE with a null or blank ID is rejected.
    require(operation == OfflineLicenseOperation.ACQUIRE || !offlineLicenseId.isNullOrBlank()) {
      "Renew and release require the stored offlineLicenseId."
    }
    val drm = DrmXDrmSystem.fromCapabilities(capabilities)
    val uri = endpoint.requireHttpsEndpoint()
    tasks.submit(
        action = {
          val body =
              JSONObject()
                  .put("deviceSdk", true)
                  .put("contentId", contentId)
                  .put("contentType", "vod")
                  .put("drmSystem", drm.wireName)
                  .put("playbackMode", "offline")
                  .put("operation", operation.wireValue)
                  .put("offlineLicenseId", offlineLicenseId ?: JSONObject.NULL)
                  .put("platformCapabilities", capabilities.toJson())
                  .toString()
          val details = uri.toURL().request(body, customerAuthenticationHeaders)
          if (details.status !in 200..299) throw details.parseProblem()
          OfflineLicenseSessionJson.parse(details.body).also { session ->
            require(session.contentId == contentId) {
              "The offline license Content ID did not match the request."
            }
            require(
                session.drmSystem == drm.wireName && session.drm.system == drm.wireName
            ) { "The offline DRM system must match the requested system." }
            // When an ID was supplied, the response must return the same one. Without one, any
            // returned ID is accepted.
            require(offlineLicenseId == null || session.offlineLicenseId == offlineLicenseId) {
              "The offlineLicenseId did not match the stored license."
            }
            session.manifestUrl.requireHttpsEndpoint()
            session.drm.licenseServerUrl.requireHttpsEndpoint()
          }
        },
        callback = callback::complete)
  }

  /**
   * The result is true only for a 2xx status. Any other status yields false rather than an error.
   * The header value joins scheme and value with a space, for example "Bearer abc".
   */
  fun release(session: PlaybackSession, callback: (Result<Boolean>) -> Unit = {}) {
    tasks.submit(
        allowDuringClose = true,
        action = {
          session.release.url.requireHttpsEndpoint().toURL()
                  .request(
                      "",
                      mapOf(
                          session.release.authorization.headerName to
                              "${session.release.authorization.scheme} " +
                                  session.release.authorization.value
                      ))
                  .status in 200..299
        },
        callback = callback)
  }

  internal fun checkActive(session: PlaybackSession, callback: (Result<Boolean>) -> Unit) {
    // A session without a heartbeat throws here on the caller's thread.
    val heartbeat = requireNotNull(session.heartbeat)
    tasks.submit(
        action = {
          val response =
              heartbeat.url.requireHttpsEndpoint().toURL().request(
                  "",
                  mapOf(
                      heartbeat.authorization.headerName to
                          "${heartbeat.authorization.scheme} " + heartbeat.authorization.value
                  ))
          when (response.status) {
            // These statuses mean the session is no longer active, so they give false instead of
            // an error.
            401, 403, 410 -> false
            in 200..299 -> JSONObject(response.body).getBoolean("active")
            else -> throw response.parseProblem()
          }
        },
        callback = callback)
  }

  /** Closes the underlying session task queue. */
  override fun close() {
    tasks.close()
  }

  fun playerConfiguration(
    endpoint: String,
    contentId: String,
    capabilities: PlaybackPlatformCapabilities,
    viewerHeaders: Map<String, String>,
    callback: (Result<JSONObject>) -> Unit
  ) {
    // The URL is validated and built before submission, so a bad endpoint throws to the caller.
    val url = endpoint.requireHttpsEndpoint().toURL()
    tasks.submit(
        action = {
          val body =
              JSONObject()
                  .put("contentId", contentId)
                  .put("platformCapabilities", capabilities.toJson())
                  .toString()
          val response = url.request(body, viewerHeaders)
          if (response.status !in 200..299) throw response.parseProblem()
          JSONObject(response.body).also {
            // A missing or different contractVersion fails the request.
            require(it.getInt("contractVersion") == 1)
          }
        },
        callback = callback)
  }

  fun playlist(
    endpoint: String,
    platform: String,
    viewerHeaders: Map<String, String>,
    callback: (Result<List<DrmXPlaylistItem>>) -> Unit
  ) {
    // Lowercase letters and hyphens only, so the value can be appended to the query without
    // encoding.
    require(platform.matches(Regex("[a-z-]{1,40}")))
    val uri = endpoint.requireHttpsEndpoint()
    val separator = if (uri.query == null) "?" else "&"
    val url = URL("$uri$separator" + "platform=$platform")
    tasks.submit(
        action = {
          val response = url.request("", viewerHeaders, method = "GET")
          if (response.status !in 200..299) throw response.parseProblem()
          val root = JSONObject(response.body)
          require(root.getInt("contractVersion") == 1)
          val items = root.getJSONArray("items")
          require(items.length() <= 500)
          (0 until items.length()).map { index ->
            val item = items.getJSONObject(index)
            // A missing contentId or title fails the whole playlist. A missing contentType
            // defaults to vod.
            DrmXPlaylistItem(
                contentId = item.getString("contentId"),
                title = item.getString("title"),
                contentType = item.optString("contentType", "vod"))
          }.also { DrmXPlaylist(it) }
        },
        callback = callback)
  }

  private fun URL.request(
    body: String,
    headers: Map<String, String>,
    method: String = "POST"
  ): HttpResponse {
    // Each call opens its own connection, and the finally block always disconnects it.
    val connection = openConnection() as HttpURLConnection
    return try {
      connection.requestMethod = method
      connection.connectTimeout = 5_000
      connection.readTimeout = 10_000
      // With redirects off, a 3xx comes back as the status. A redirect therefore cannot move the
      // request to a host that skipped the HTTPS check.
      connection.instanceFollowRedirects = false
      // Only POST opens a request body.
      connection.doOutput = method == "POST"
      connection.setRequestProperty("Accept", "application/json")
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Cache-Control", "no-store")
      // Header names must be 1 to 64 letters, digits or hyphens, and values may not contain CR or
      // LF, so a value cannot split into extra header lines.
      headers.forEach { (name, value) ->
        require(name.matches(Regex("[A-Za-z0-9-]{1,64}")) && !value.contains('\r') && !value.contains('\n'))
        // The names are compared ignoring case, so "x-drmx-client-id" is refused too.
        require(
            !name.equals("X-DRMX-Client-Id", true) &&
                !name.equals("X-DRMX-Client-Secret", true)
        ) { "DRM-X Site Key and Access Key must remain on the customer backend." }
        connection.setRequestProperty(name, value)
      }
      // Empty bodies, as used by release, checkActive and GET, write nothing.
      if (body.isNotEmpty()) {
        connection.outputStream.use { output ->
          output.write(body.toByteArray(StandardCharsets.UTF_8))
        }
      }
      val status = connection.responseCode
      // The error stream can be null, and orEmpty then turns the body into an empty string.
      val stream = if (status in 200..399) connection.inputStream else connection.errorStream
      // Response bodies are capped at 1 MiB.
      val responseText =
          stream?.use { input ->
              val output = ByteArrayOutputStream()
              val buffer = ByteArray(8_192)
              var count = input.read(buffer)
              while (count >= 0) {
                // The size is checked before each write. A body of exactly 1,048,576 bytes passes,
                // while one more byte throws IllegalArgumentException, which is not wrapped like
                // an IOException.
                require(output.size() + count <= 1_048_576)
                output.write(buffer, 0, count)
                count = input.read(buffer)
              }
              output.toString("UTF-8")
            }
            .orEmpty()
      HttpResponse(status, responseText)
    } catch (error: IOException) {
      throw PlaybackSessionException(
          "playback_session_unavailable",
          "The customer playback endpoint is unavailable.",
          retryable = true,
          cause = error)
    } finally {
      connection.disconnect()
    }
  }

  private fun String.requireHttpsEndpoint(): URI {
    val uri = URI(this)
    require(uri.scheme == "https" ||
        (uri.scheme == "http" && (uri.host == "localhost" || uri.host == "10.0.2.2"))) {
      "Use HTTPS for the customer playback endpoint."
    }
    // A relative URI or one without a parsable host has a null host and is rejected.
    require(uri.userInfo == null && uri.host != null && uri.fragment == null) {
      "Use an absolute playback endpoint without user info or fragments."
    }
    return uri
  }

  private fun HttpResponse.parseProblem(): PlaybackSessionException {
    // A body that is not JSON yields null, and every field then falls back to its default.
    val problem = runCatching { JSONObject(body) }.getOrNull()
    // Blank code, title or requestId values count as absent. When retryable is missing, it
    // defaults to status >= 500, so a 503 is retryable and a 404 is not.
    return PlaybackSessionException(
        code = problem?.optString("code")?.ifBlank { null } ?: "playback_session_unavailable",
        message = problem?.optString("title")?.ifBlank { null }
            ?: "The customer backend did not authorize playback.",
        status = status,
        retryable = problem?.optBoolean("retryable", status >= 500) ?: (status >= 500),
        requestId = problem?.optString("requestId")?.ifBlank { null })
  }

  /**
   * Holds the status and the UTF-8 decoded body, which is empty when there is no stream.
   */
  private data class HttpResponse(val status: Int, val body: String)

}
