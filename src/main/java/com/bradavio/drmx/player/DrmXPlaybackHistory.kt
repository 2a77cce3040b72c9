/*
 * Persists playback preferences, a playlist order and resume positions in a private
 * SharedPreferences file named after the SHA-256 hex of the namespace. The order and positions are
 * stored as JSON strings, and their readers fall back to empty values when the text is too long or
 * fails checks. Every write uses apply(), so it happens asynchronously.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

class DrmXPlaybackHistory(context: Context, namespace: String) {
    private val scope = MessageDigest.getInstance("SHA-256").digest(namespace.toByteArray())
        .joinToString("") { "%02x".format(it) }
    private val preferences = context.applicationContext.getSharedPreferences("drmx.playback.$scope", Context.MODE_PRIVATE)

    var audioLanguage: String?
        get() = preferences.getString("audioLanguage", null)
        set(value) { preferences.edit().putString("audioLanguage", value?.take(64)).apply() }

    var subtitleLanguage: String?
        get() = preferences.getString("subtitleLanguage", null)
        set(value) { preferences.edit().putString("subtitleLanguage", value?.take(64)).apply() }

    var shuffle: Boolean
        get() = preferences.getBoolean("shuffle", false)
        set(value) { preferences.edit().putBoolean("shuffle", value).apply() }

    /**
     * Missing or unrecognized stored values read back as "all".
     */
    var repeat: String
        get() = preferences.getString("repeat", "all").takeIf { it in listOf("off", "all", "one") } ?: "all"
        set(value) {
            require(value in listOf("off", "all", "one"))
            preferences.edit().putString("repeat", value).apply()
        }

    /**
     * One failed check discards the whole stored order: text over 200,000 characters, more than
     * 500 entries, duplicates, blank or over-200-character ids, or bad JSON.
     */
    private fun order(): List<String> = runCatching {
        val raw = preferences.getString("order", "[]") ?: "[]"
        require(raw.length <= 200_000); JSONArray(raw).let { array ->
            require(array.length() <= 500)
            List(array.length()) { index -> array.getString(index) }
        }.also { values ->
            require(values.distinct().size == values.size); values.forEach { require(it.isNotBlank() && it.length <= 200) }
        }
    }.getOrDefault(emptyList())
    fun ordered(items: List<DrmXPlaylistItem>): List<DrmXPlaylistItem> {
        val order = order(); val known = order.toSet(); val byId = items.associateBy { it.contentId }
        // Stored ids come first in stored order, skipping any not in items, and new items follow.
        // Example: stored [b,a] and items [a,b,c] give [b,a,c].
        return order.mapNotNull(byId::get) + items.filter { it.contentId !in known }
    }

    // Stored slots of the given items are refilled in their new order; items not yet stored are appended.
    fun saveOrder(items: List<DrmXPlaylistItem>) {
        val current = items.map { it.contentId }; val currentSet = current.toSet()
        val remaining = current.iterator()
        // Example: stored [x,a,b] and items [b,c,a] make slots a and b take b and c, so shared is
        // [x,b,c] and [a] is appended.
        val shared = order().map { id -> if (id in currentSet) remaining.next() else id }
        val updated = shared + remaining.asSequence().toList()
        // Past 500 ids, the unrelated stored ids are dropped and only the given order is kept.
        if (updated.size <= 500) preferences.edit().putString("order", JSONArray(updated).toString()).apply()
        else preferences.edit().putString("order", JSONArray(current).toString()).apply()
    }

    private fun records(): JSONObject = runCatching {
        val raw = preferences.getString("positions", "{}") ?: "{}"
        require(raw.length <= 200_000); JSONObject(raw)
    }.getOrDefault(JSONObject())
    /**
     * Unknown ids, unreadable records and negative values all yield 0.
     */
    fun position(contentId: String): Long = records().optJSONObject(contentId)?.optLong("position", 0L)?.coerceAtLeast(0L) ?: 0L
    // Only the 500 most recently updated positions are kept.
    fun save(contentId: String, position: Long) {
        if (contentId.isBlank() || contentId.length > 200) return
        val root = records(); root.put(contentId, JSONObject().put("position", position.coerceAtLeast(0L)).put("updated", System.currentTimeMillis()))
        // Records without a readable timestamp sort as 0, so they are the first dropped once there
        // are more than 500 keys.
        root.keys().asSequence().toList().sortedByDescending { root.optJSONObject(it)?.optLong("updated") ?: 0L }.drop(500).forEach(root::remove)
        preferences.edit().putString("positions", root.toString()).apply()
    }
}
