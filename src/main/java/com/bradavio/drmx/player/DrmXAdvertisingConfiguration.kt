/*
 * Builds a player ad-tag setting from JSON, accepting only VAST or VMAP tags served over plain
 * https with a known frequency. The constructor enforces the same rules with require, so building
 * one directly with bad values throws, while parse answers null for any rejected input.
 */
package com.bradavio.drmx.player

import java.net.URI
import org.json.JSONObject

data class DrmXAdvertisingConfiguration @JvmOverloads constructor(
    val type: String,
    val tagUrl: String,
    val frequency: String = "every-video",
) {
    init {
        // Parsing first means a malformed URL throws URISyntaxException before the require checks
        // run.
        val uri = URI(tagUrl)
        require(type in setOf("vast", "vmap") && frequency in setOf("every-video", "once-per-opening"))
        // Tag URLs must be bounded, free of control characters and plain https without credentials or fragment.
        require(
            tagUrl.length <= 4096 &&
                tagUrl.none { it.code <= 32 || it == '\\' || it.code == 127 } &&
                uri.scheme == "https" &&
                !uri.host.isNullOrBlank() &&
                uri.userInfo == null &&
                uri.fragment == null
        )
    }

    companion object {
        fun parse(value: JSONObject?): DrmXAdvertisingConfiguration? {
            // A null object, a missing enabled flag or false all yield null.
            if (value?.optBoolean("enabled") != true) return null
            val tag = value.optJSONObject("tag") ?: return null
            val type = tag.optString("type")
            val tagUrl = tag.optString("url")
            if (type !in setOf("vast", "vmap") ||
                tagUrl.length > 4096 ||
                tagUrl.any { it.code <= 32 || it == '\\' || it.code == 127 }
            ) {
                return null
            }

            // URI syntax errors become null here instead of escaping as exceptions.
            val uri = runCatching { URI(tagUrl) }.getOrNull() ?: return null
            if (!uri.scheme.equals("https") ||
                uri.host.isNullOrBlank() ||
                uri.userInfo != null ||
                uri.fragment != null
            ) {
                return null
            }
            // An absent frequency key falls back to every-video, but any other unknown value
            // rejects the whole setting.
            val frequency = value.optString("frequency", "every-video")
            if (frequency !in setOf("every-video", "once-per-opening")) return null
            return DrmXAdvertisingConfiguration(type, tagUrl, frequency)
        }
    }
}
