/*
 * Turns a remote JSON experience document into a DrmXPlayerConfiguration. It first checks the
 * contract version, then lays the app's UI overrides over a copy of the remote "ui" object. The
 * merged object becomes the UI settings, and "playback" becomes the playback defaults. The
 * optional "features" object can turn off the playlist-related flags and add entries to the hidden
 * menu items. Bad input throws instead of returning a partial configuration.
 */
package com.bradavio.drmx.player

import android.graphics.Color

import org.json.JSONObject

internal object DrmXRemoteExperience {
    fun resolve(value: JSONObject, appUiOverrides: JSONObject = JSONObject()): DrmXPlayerConfiguration {
        // A missing contractVersion, or any value other than 1, throws before anything else is
        // read.
        require(value.getInt("contractVersion") == 1)
        val configuration = value.getJSONObject("configuration")
        // Reparsing the text gives a separate object, so putting the app overrides into it leaves
        // the caller's JSON unchanged.
        val ui = JSONObject(configuration.getJSONObject("ui").toString())
        // With no allowlist, every app key is accepted. With ["theme"] and overrides {theme,
        // style}, only theme is applied.
        val allowedKeys = value.optJSONArray("appUiOverrideAllowlist")
        val appKeys = appUiOverrides.keys()
        while (appKeys.hasNext()) {
            val key = appKeys.next()
            // When an allowlist is present, only the listed keys may be overridden by the app
            if (allowedKeys != null && (0 until allowedKeys.length()).none { allowedKeys.getString(it) == key }) continue
            ui.put(key, appUiOverrides.get(key))
        }
        // The theme is read from the merged ui and defaults to midnight. Its colours serve as the
        // fallbacks in resolveColor.
        val theme = when (ui.optString("theme", "midnight")) {
            "midnight" -> DrmXPlayerTheme.midnight
            "graphite" -> DrmXPlayerTheme.graphite
            "light" -> DrmXPlayerTheme.light
            else -> error("Invalid remote theme")
        }
        val customLabels = ui.optJSONObject("labelOverrides")
        // playlistVisible, navigationVisible and allowShuffle are all gated on the "playlist"
        // feature. Quality, audio and captions are appended to the hidden menu items when their
        // feature is not eligible. For example, features {"audio":{"state":"locked"}} hides
        // "audio".
        val resolvedUi = DrmXPlayerUiConfiguration(
            style = when (ui.optString("style", "youtube")) {
                "youtube" -> DrmXPlayerStyle.YouTube
                "universal" -> DrmXPlayerStyle.Universal
                else -> error("Invalid remote style")
            },
            theme = theme.copy(
                background = resolveColor(ui, "background", theme.background),
                panel = resolveColor(ui, "panel", theme.panel),
                text = resolveColor(ui, "text", theme.text),
                secondaryText = resolveColor(ui, "secondary", theme.secondaryText),
                accent = resolveColor(ui, "accent", theme.accent)
            ),
            playlistVisible = resolveBoolean(ui, "playlistVisible", true) && resolveEligible(value.optJSONObject("features"), "playlist"),
            navigationVisible = resolveBoolean(ui, "navigationVisible", true) && resolveEligible(value.optJSONObject("features"), "playlist"),
            allowShuffle = resolveBoolean(ui, "allowShuffle", true) && resolveEligible(value.optJSONObject("features"), "playlist"),
            allowReordering = resolveBoolean(ui, "allowReordering", true),
            controlsVisible = resolveBoolean(ui, "controlsVisible", true),
            menuOpacity = ui.optDouble("menuOpacity", 1.0).toFloat(),
            captionStyle = ui.optJSONObject("captionStyle")?.let { DrmXCaptionStyle.fromJson(it) },
            hiddenControls = resolveStrings(ui, "hiddenControls"),
            hiddenMenuItems = resolveStrings(ui, "hiddenMenuItems") + listOf("quality", "audio", "captions")
                .filter { !resolveEligible(value.optJSONObject("features"), it) },
            seekStepSeconds = ui.optInt("seekStepSeconds", 10),
            controlsHideDelaySeconds = ui.optInt("controlsHideDelaySeconds", 5),
            nextCountdownSeconds = ui.optInt("nextCountdownSeconds", 0),
            labelOverrides = customLabels?.let { json -> json.keys().asSequence().associateWith(json::getString) }.orEmpty()
        )
        // The playback object is required. qualityHeight becomes null when it is absent or JSON
        // null.
        val playback = configuration.getJSONObject("playback")
        val playbackDefaults = DrmXPlaybackDefaults(
            autoplay = playback.optBoolean("autoplay", false),
            autoNext = playback.optBoolean("autoNext", false),
            repeat = playback.optString("repeat", "off"),
            shuffle = playback.optBoolean("shuffle", false),
            audioLanguage = playback.resolveLanguage("audioLanguage"),
            subtitleLanguage = playback.resolveLanguage("subtitleLanguage"),
            qualityHeight = if (playback.isNull("qualityHeight")) null else playback.getInt("qualityHeight")
        )
        return DrmXPlayerConfiguration(ui = resolvedUi, playback = playbackDefaults)
    }

    /**
     * An absent key gives the default. A present value that getBoolean cannot read as a boolean
     * throws.
     */
    private fun resolveBoolean(json: JSONObject, name: String, default: Boolean): Boolean =
        if (json.has(name)) json.getBoolean(name) else default

    /**
     * More than 32 entries throws. Duplicate entries collapse in the returned set.
     */
    private fun resolveStrings(json: JSONObject, name: String): Set<String> {
        val items = json.optJSONArray(name) ?: return emptySet()
        require(items.length() <= 32)
        return (0 until items.length()).map(items::getString).toSet()
    }

    /**
     * Colours come from the nested "colors" object. A missing or empty entry keeps the theme
     * colour. Anything that is not "#" plus six hex digits throws before parseColor runs.
     */
    private fun resolveColor(json: JSONObject, name: String, default: Int): Int =
        json.optJSONObject("colors")?.optString(name)?.takeIf(String::isNotEmpty)?.also {
            require(Regex("#[0-9a-fA-F]{6}").matches(it))
        }?.let(Color::parseColor) ?: default

    // A feature without an explicit state counts as eligible
    private fun resolveEligible(features: JSONObject?, name: String): Boolean {
        // A missing features object or entry gives true. An entry without "state" counts as
        // "eligible", and any other state string gives false.
        val state = features?.optJSONObject(name)?.optString("state", "eligible") ?: return true
        return state == "eligible"
    }

    /**
     * An absent key or JSON null gives null, and any other value is read with getString.
     */
    private fun JSONObject.resolveLanguage(name: String): String? =
        if (isNull(name)) null else getString(name)
}
