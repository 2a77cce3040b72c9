/*
 * Turns a playback-session response body into a PlaybackSession, accepting only contract version
 * 1, a known DRM integration mode, a licensed height in range and streaming mode. Most values are
 * read from a nested drm, release or policy object first and fall back to a top-level key; a
 * missing nested object becomes an empty one. Small extension helpers enforce non-blank strings
 * and build authorization headers, reporting problems as IllegalArgumentException. parse wraps
 * that, and any JSONException, in a PlaybackSessionException with code
 * playback_session_invalid_response.
 */
package com.bradavio.drmx.player

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object PlaybackSessionJson {

    fun parse(json: String): PlaybackSession {
        return try {
            val root = JSONObject(json)
            val contractVersion = root.requireInt("contractVersion")

            // The message of this exception becomes the PlaybackSessionException message through
            // the catch below.
            if (contractVersion != 1) {
                throw IllegalArgumentException(
                    "Unsupported playback contract version: $contractVersion"
                )
            }

            // Empty objects let every later lookup fall through to the root keys without null
            // checks.
            val drm = root.optJSONObject("drm") ?: JSONObject()
            val release = root.optJSONObject("release") ?: JSONObject()
            val policy = root.optJSONObject("policy") ?: JSONObject()
            // org.json reports an explicit JSON null as the string "null".
            val drmToken = drm.optString(
                "drmLicenseToken",
                root.optString("drmLicenseToken", root.optString("token"))
            ).takeIf { it.isNotBlank() && it != "null" }
            val tokenType = drm.optString("tokenType", root.optString("tokenType", "Bearer"))
            // Without a drm.authorization object, the header value falls back to the DRM token
            // with tokenType as scheme. If neither is present, parseAuthorization throws, so a
            // session needs one of them.
            val authorization = drm.optJSONObject("authorization").parseAuthorization(
                fallbackValue = drmToken,
                fallbackScheme = tokenType
            )
            val integrationMode = drm.optString("integrationMode", "direct-token")

            require(integrationMode == "direct-token" || integrationMode == "token-proxy") {
                "Invalid drm.integrationMode."
            }

            // The default argument root.requireString("drmSystem") is evaluated before optString
            // runs, so a top-level drmSystem is required even when drm.system is given.
            val drmConfiguration = PlaybackDrmConfiguration(
                system = drm.optString("system", root.requireString("drmSystem")),
                licenseServerUrl = drm.optString("licenseServerUrl", root.optString("licenseServerUrl"))
                    .required("drm.licenseServerUrl"),
                drmLicenseToken = drmToken,
                tokenType = tokenType,
                fairPlayCertificateUrl = drm.nullableString("fairPlayCertificateUrl")
                    ?: root.nullableString("fairPlayCertificateUrl"),
                integrationMode = integrationMode,
                authorization = authorization
            )
            // The -1 default makes the range check fail when neither key is present; for example,
            // 2160 passes while 0 or 5000 is rejected.
            val maximumHeight = policy.optInt("maximumHeight", root.optInt("maximumHeight", -1))

            require(maximumHeight in 1..4320) { "Invalid licensed maximum height." }

            val playbackMode = root.requireString("playbackMode")
            require(playbackMode == "streaming") {
                "The Android SDK preview supports streaming sessions."
            }
            val advertising = DrmXAdvertisingConfiguration.parse(
                root.optJSONObject("advertising")
            )
            // Rejects an advertising object that says enabled but could not be parsed into a
            // configuration; absent or disabled advertising passes.
            val advertisingObject = root.optJSONObject("advertising")
            require(
                advertisingObject == null ||
                    !advertisingObject.optBoolean("enabled") ||
                    advertising != null
            ) { "Invalid endpoint advertising configuration." }

            val sessionId = root.requireString("sessionId")
            val contentId = root.requireString("contentId")
            val drmSystem = root.requireString("drmSystem")
            val manifestUrl = root.requireString("manifestUrl")
            val expiresAt = root.requireString("expiresAt")
            val playerBranding = parsePlayerBranding(root.optJSONObject("playerBranding"))
            val presentation = DrmXPresentation.fromJson(root.optJSONObject("presentation"))
            val playerExperience = root.optJSONObject("playerExperience")
            val heartbeat = root.optJSONObject("heartbeat")?.parseHeartbeat()
            val watermark = DrmXWatermark.parse(root.opt("watermark"))
            // Release authorization inherits the DRM authorization value, and its scheme comes
            // from release.authorizationScheme or else the DRM scheme; the header name is not
            // inherited and defaults to Authorization.
            val releaseConfiguration = PlaybackReleaseConfiguration(
                url = release.optString("url", root.optString("releaseUrl"))
                    .required("release.url"),
                method = release.optString("method", "POST"),
                authorizationScheme = release.optString("authorizationScheme", "Bearer"),
                authorization = release.optJSONObject("authorization").parseAuthorization(
                    fallbackValue = authorization.value,
                    fallbackScheme = release.optString("authorizationScheme", authorization.scheme)
                )
            )
            // A policy array wins even when it is empty; the top-level array is used only when
            // policy has no such array.
            val policyConfiguration = PlaybackPolicyConfiguration(
                maximumHeight = maximumHeight,
                allowedTrackTypes = policy.optJSONArray("allowedTrackTypes")
                    ?.strings()
                    ?: root.optJSONArray("allowedTrackTypes").strings()
            )

            PlaybackSession(
                contractVersion = contractVersion,
                playbackMode = playbackMode,
                sessionId = sessionId,
                contentId = contentId,
                drmSystem = drmSystem,
                manifestUrl = manifestUrl,
                expiresAt = expiresAt,
                drm = drmConfiguration,
                release = releaseConfiguration,
                policy = policyConfiguration,
                playerBranding = playerBranding,
                presentation = presentation,
                advertising = advertising,
                watermark = watermark,
                playerExperience = playerExperience,
                heartbeat = heartbeat
            )
        } catch (error: JSONException) {
            // Both catch blocks map failures to the same code, so callers tell malformed JSON from
            // a rejected session only by message and cause.
            throw PlaybackSessionException(
                code = "playback_session_invalid_response",
                message = "The customer playback endpoint returned invalid JSON.",
                cause = error
            )
        } catch (error: IllegalArgumentException) {
            throw PlaybackSessionException(
                code = "playback_session_invalid_response",
                message = error.message ?: "The customer playback endpoint returned an invalid session.",
                cause = error
            )
        }
    }

    private fun JSONObject.parseHeartbeat(): PlaybackHeartbeatConfiguration {
        // Defaults to 10 seconds; values outside 1 to 60 reject the whole session.
        val interval = optInt("intervalSeconds", 10)
        require(interval in 1..60) { "Invalid heartbeat interval." }
        // With no fallback value, a heartbeat object must carry authorization.value or parsing
        // fails.
        return PlaybackHeartbeatConfiguration(
            url = requireString("url"),
            intervalSeconds = interval,
            authorization = optJSONObject("authorization").parseAuthorization(
                fallbackValue = null,
                fallbackScheme = "Bearer"
            )
        )
    }

    private fun JSONObject.requireString(name: String): String =
        optString(name).required(name)

    private fun JSONObject.requireInt(name: String): Int {
        require(has(name)) { "Missing $name." }
        // getInt can still throw JSONException for a non-numeric value, which parse reports as
        // invalid JSON.
        return getInt(name)
    }

    private fun String.required(name: String): String {
        require(isNotBlank()) { "Missing $name." }
        return this
    }

    private fun JSONObject.nullableString(name: String): String? {
        // Missing keys, explicit JSON nulls and blank strings all yield null.
        if (!has(name) || isNull(name)) return null
        return optString(name).takeIf { it.isNotBlank() }
    }

    /**
     * A missing array gives an empty list; blank entries are dropped.
     */
    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()

        return buildList {
            for (index in 0 until length()) {
                optString(index)
                    .takeIf { it.isNotBlank() }
                    ?.let(::add)
            }
        }
    }

    private fun JSONObject?.parseAuthorization(
        fallbackValue: String?,
        fallbackScheme: String
    ): PlaybackAuthorization {
        // Header name defaults to Authorization when absent or blank.
        val headerName = this?.optString("headerName")?.ifBlank { null } ?: "Authorization"
        val scheme = this?.optString("scheme")?.takeIf { it.isNotBlank() } ?: fallbackScheme
        // Explicit value wins; a blank fallback fails with the same missing-value message as no
        // fallback at all.
        val value = this?.optString("value")?.takeIf { it.isNotBlank() && it != "null" }
            ?: fallbackValue?.required("drm.authorization.value")
            ?: throw IllegalArgumentException("Missing drm.authorization.value.")
        // Header names are 1 to 64 letters, digits or hyphens.
        require(headerName.matches(Regex("^[A-Za-z0-9-]{1,64}$"))) {
            "Invalid authorization header name."
        }
        // A scheme starts with a letter and is at most 32 characters.
        require(scheme.matches(Regex("^[A-Za-z][A-Za-z0-9._-]{0,31}$"))) {
            "Invalid authorization scheme."
        }
        // CR and LF are refused so the value cannot spill into further header lines.
        require(!value.contains('\r') && !value.contains('\n')) { "Invalid authorization value." }
        return PlaybackAuthorization(headerName, scheme, value)
    }
}
