/*
 * Turns the JSON from the offline-license endpoint into an `OfflineLicenseSession`. It checks the
 * contract version, offline mode, VOD content, DRM settings, authorization header parts, the
 * persistent flag and the height limit. Fields inside the nested `drm` and `policy` objects take
 * precedence over same-named top-level fields. Helpers signal problems through `require`. `parse`
 * converts those errors and JSON errors into a `PlaybackSessionException` with code
 * `offline_license_invalid_response`.
 */
package com.bradavio.drmx.player

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Parses the customer backend's offline-license response contract. */
object OfflineLicenseSessionJson {
    fun parse(json: String): OfflineLicenseSession = try {
        val root = JSONObject(json)
        val contractVersion = root.requireInt("contractVersion")
        require(contractVersion == 1) {
            "Unsupported offline license contract version: $contractVersion"
        }
        val playbackMode = root.requireString("playbackMode")
        require(playbackMode == "offline") {
            "The offline license endpoint must return playbackMode=offline."
        }
        // A missing content type counts as VOD; any other value is rejected.
        val contentType = root.optString("contentType", "vod")
        require(contentType == "vod") { "Offline licenses are supported only for VOD content." }

        // With no `drm` object, every DRM lookup falls through to the root fields.
        val drm = root.optJSONObject("drm") ?: JSONObject()
        // Looks up `drm.drmLicenseToken`, then root `drmLicenseToken`, then root `token`. Blank
        // values and the text "null", which `optString` yields for JSON null, become null.
        val directToken = drm.optString("drmLicenseToken", root.optString("drmLicenseToken", root.optString("token")))
            .takeUnless { it.isBlank() || it == "null" }
        val tokenType = drm.optString("tokenType", root.optString("tokenType", "Bearer"))
        val authorization = parseAuthorization(
            authorization = drm.optJSONObject("authorization"),
            fallbackValue = directToken,
            fallbackScheme = tokenType,
        )
        // Only these two modes are accepted; a missing value means direct-token.
        val integrationMode = drm.optString("integrationMode", "direct-token")
        require(integrationMode == "direct-token" || integrationMode == "token-proxy") {
            "Invalid drm.integrationMode."
        }
        // The root `drmSystem` lookup is an argument and runs before `optString`, so the root
        // field is required even when `drm.system` is present.
        val drmConfiguration = PlaybackDrmConfiguration(
            system = drm.optString("system", root.requireString("drmSystem")),
            licenseServerUrl = drm.optString("licenseServerUrl", root.optString("licenseServerUrl"))
                .required("drm.licenseServerUrl"),
            drmLicenseToken = directToken,
            tokenType = tokenType,
            fairPlayCertificateUrl = null,
            integrationMode = integrationMode,
            authorization = authorization,
        )
        val policy = root.optJSONObject("policy") ?: JSONObject()
        val persistent = policy.optBoolean("persistent", false)
        // A missing policy or flag defaults to false and is rejected.
        require(persistent) { "The offline license policy must explicitly set persistent=true." }
        // Reads `policy.maximumHeight`, then the root field. If both are absent, -1 fails the
        // 1–4320 range check.
        val maximumHeight = policy.optInt("maximumHeight", root.optInt("maximumHeight", -1))
        require(maximumHeight in 1..4320) { "Invalid licensed maximum height." }

        // `renewAllowed` defaults to true. Track types come from the policy, then the root, and
        // are empty if neither is present. `authorizationExpiresAt` falls back to `expiresAt`.
        OfflineLicenseSession(
            contractVersion = contractVersion,
            playbackMode = playbackMode,
            offlineLicenseId = root.requireString("offlineLicenseId"),
            contentId = root.requireString("contentId"),
            contentType = contentType,
            drmSystem = root.requireString("drmSystem"),
            manifestUrl = root.requireString("manifestUrl"),
            authorizationExpiresAt = root.optString(
                "authorizationExpiresAt",
                root.optString("expiresAt"),
            ).required("authorizationExpiresAt"),
            drm = drmConfiguration,
            playerBranding = parsePlayerBranding(root.optJSONObject("playerBranding")),
            policy = OfflineLicensePolicyConfiguration(
                persistent = persistent,
                renewAllowed = policy.optBoolean("renewAllowed", true),
                maximumHeight = maximumHeight,
                allowedTrackTypes = (policy.optJSONArray("allowedTrackTypes")
                    ?: root.optJSONArray("allowedTrackTypes")).strings(),
                licenseDurationSeconds = policy.optionalNonNegativeLong("licenseDurationSeconds"),
                rentalDurationSeconds = policy.optionalNonNegativeLong("rentalDurationSeconds"),
                playbackDurationSeconds = policy.optionalNonNegativeLong("playbackDurationSeconds"),
                renewalDurationSeconds = policy.optionalNonNegativeLong("renewalDurationSeconds"),
            ),
        )
    } catch (error: JSONException) {
        // Covers malformed JSON and values of the wrong type, such as a non-numeric
        // `contractVersion`.
        throw PlaybackSessionException(
            "offline_license_invalid_response",
            "The customer offline license endpoint returned invalid JSON.",
            cause = error,
        )
    } catch (error: IllegalArgumentException) {
        // The `require` message, such as "Invalid licensed maximum height.", is passed on to the
        // caller.
        throw PlaybackSessionException(
            "offline_license_invalid_response",
            error.message
                ?: "The customer offline license endpoint returned an invalid response.",
            cause = error,
        )
    }

    private fun JSONObject.requireString(name: String): String =
        optString(name).required(name)

    /**
     * Checking `has` first turns a missing key into a "Missing" message instead of a JSON error.
     */
    private fun JSONObject.requireInt(name: String): Int {
        require(has(name)) { "Missing $name." }
        return getInt(name)
    }

    /**
     * Returns null when the key is absent or JSON null, and rejects negatives.
     */
    private fun JSONObject.optionalNonNegativeLong(name: String): Long? {
        if (!has(name) || isNull(name)) return null
        return getLong(name).also { require(it >= 0L) { "$name must be zero or greater." } }
    }

    /**
     * Returns the receiver unchanged so it can be chained after `optString`.
     */
    private fun String.required(name: String): String {
        require(isNotBlank()) { "Missing $name." }
        return this
    }

    /**
     * A null array gives an empty list, and blank entries are skipped, e.g. ["video", "", "audio"]
     * gives [video, audio].
     */
    private fun JSONArray?.strings(): List<String> = buildList {
        val array = this@strings ?: return@buildList
        for (index in 0 until array.length()) {
            array.optString(index).takeIf(String::isNotBlank)?.let { add(it) }
        }
    }

    /**
     * The header name defaults to Authorization and the scheme to the token type. The value comes
     * from `drm.authorization.value`, else the direct token. If both are missing, parsing fails.
     */
    private fun parseAuthorization(
        authorization: JSONObject?,
        fallbackValue: String?,
        fallbackScheme: String,
    ): PlaybackAuthorization {
        val headerName = authorization?.optString("headerName")?.takeIf { it.isNotBlank() }
            ?: "Authorization"
        val scheme = authorization?.optString("scheme")?.takeIf { it.isNotBlank() } ?: fallbackScheme
        val authValue = authorization?.optString("value")?.takeUnless { it.isBlank() || it == "null" }
            ?: fallbackValue?.required("drm.authorization.value")
            ?: throw IllegalArgumentException("Missing drm.authorization.value.")
        // Limits the header name to 1–64 letters, digits or hyphens, and the scheme to a leading
        // letter plus up to 31 more characters. The value may not contain CR or LF, so it cannot
        // split the HTTP header it is placed in.
        require(headerName.matches(Regex("^[A-Za-z0-9-]{1,64}$"))) { "Invalid authorization header name." }
        require(scheme.matches(Regex("^[A-Za-z][A-Za-z0-9._-]{0,31}$"))) { "Invalid authorization scheme." }
        require('\r' !in authValue && '\n' !in authValue) { "Invalid authorization value." }
        return PlaybackAuthorization(headerName, scheme, authValue)
    }
}
