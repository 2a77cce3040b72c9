/*
 * Keeps offline license metadata as one JSON string per content id in a SharedPreferences file
 * chosen by namespace. put encodes a record and get or all decode it, and decode returns null on
 * any parse failure, so a damaged record reads as absent. Every public method is synchronized on
 * the instance, and writes throw IllegalStateException when commit reports failure.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** SharedPreferences-backed metadata store for persisted offline licenses. */
internal class OfflineLicenseStore(
    context: Context,
    namespace: String,
) {
    init {
        // A blank namespace throws IllegalArgumentException here, before any preferences file is
        // opened.
        require(namespace.isNotBlank())
    }

    /**
     * Hashing maps any namespace text to a fixed 64-character hex suffix, which keeps the file
     * name valid for every input.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences(
            // The default namespace keeps the v1 name; others use a SHA-256 hex suffix.
            if (namespace == "default") {
                "com.bradavio.drmx.offline.licenses.v1"
            } else {
                "com.bradavio.drmx.offline.licenses.v2." +
                    MessageDigest.getInstance("SHA-256")
                        .digest(namespace.toByteArray(Charsets.UTF_8))
                        .joinToString("") { "%02x".format(it) }
            },
            Context.MODE_PRIVATE,
        )

    @Synchronized
    operator fun get(contentId: String): StoredOfflineLicense? =
        preferences.getString(key(contentId), null)?.let(::decode)

    /**
     * The prefix filter skips unrelated keys in the same file, non-string values and undecodable
     * records are dropped, and sorting by contentId gives a stable order.
     */
    @Synchronized
    fun all(): List<StoredOfflineLicense> =
        preferences
            .all
            .filterKeys { it.startsWith(RECORD_PREFIX) }
            .values
            .mapNotNull { (it as? String)?.let(::decode) }
            .sortedBy { it.contentId }

    @Synchronized
    fun put(value: StoredOfflineLicense) {
        // NO_WRAP writes the id on a single line, and decode reads it back with Base64.DEFAULT.
        val keySetId = Base64.encodeToString(value.keySetId, Base64.NO_WRAP)
        val encoded = JSONObject()
            .put("offlineLicenseId", value.offlineLicenseId)
            .put("contentId", value.contentId)
            .put("manifestUrl", value.manifestUrl)
            .put("licenseServerUrl", value.licenseServerUrl)
            .put("maximumHeight", value.maximumHeight)
            .put("allowedTrackTypes", JSONArray(value.allowedTrackTypes))
            .put("keySetId", keySetId)
            .put("acquiredAtEpochMilliseconds", value.acquiredAtEpochMilliseconds)
            .put("updatedAtEpochMilliseconds", value.updatedAtEpochMilliseconds)
            .put("playerBranding", value.playerBranding.toJson())
            .put("drmSystem", value.drmSystem)
            .toString()
        // commit runs synchronously and returns false when the write fails, which the check below
        // turns into an exception.
        val stored = preferences
            .edit()
            .putString(key(value.contentId), encoded)
            .commit()
        check(stored) { "Android could not persist the offline license metadata." }
    }

    @Synchronized
    fun remove(contentId: String) {
        val removed = preferences
            .edit()
            .remove(key(contentId))
            .commit()
        check(removed) { "Android could not remove the offline license metadata." }
    }

    private fun decode(json: String): StoredOfflineLicense? = runCatching {
        val root = JSONObject(json)
        // A missing array becomes an empty list, and blank entries are dropped.
        val trackTypes = root.optJSONArray("allowedTrackTypes") ?: JSONArray()
        val allowedTrackTypes = (0 until trackTypes.length())
            .mapNotNull { index -> trackTypes.optString(index).takeIf(String::isNotBlank) }
        // A missing drmSystem falls back to "widevine". If fromName throws, runCatching turns the
        // whole record into null.
        val drmSystem = root.optString("drmSystem", "widevine")
        // Validates the persisted DRM system name.
        DrmXDrmSystem.fromName(drmSystem)
        StoredOfflineLicense(
            offlineLicenseId = root.getString("offlineLicenseId"),
            contentId = root.getString("contentId"),
            manifestUrl = root.getString("manifestUrl"),
            licenseServerUrl = root.getString("licenseServerUrl"),
            maximumHeight = root.getInt("maximumHeight"),
            allowedTrackTypes = allowedTrackTypes,
            keySetId = Base64.decode(root.getString("keySetId"), Base64.DEFAULT),
            acquiredAtEpochMilliseconds = root.getLong("acquiredAtEpochMilliseconds"),
            updatedAtEpochMilliseconds = root.getLong("updatedAtEpochMilliseconds"),
            playerBranding = parsePlayerBranding(root.optJSONObject("playerBranding")),
            drmSystem = drmSystem,
        )
    }.getOrNull()

    /**
     * Content id "ab" becomes "license.YWI". The URL-safe alphabet without padding keeps '+', '/'
     * and '=' out of keys.
     */
    private fun key(contentId: String): String =
        RECORD_PREFIX + Base64.encodeToString(
            contentId.toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )

    private companion object {
        /** Prefix of record keys; the rest is the URL-safe Base64 of the content id. */
        const val RECORD_PREFIX = "license."
    }
}
