/*
 * Decides which video heights a DRM-X license and the device allow, and turns that decision into
 * ExoPlayer track selections and user-facing choice lists. The height ceiling comes from
 * effectiveHeight, which passes the DRM system, Widevine security level and licensed maximum to
 * DrmXCapabilities. permitsHeight then buckets a height into a resolution scope and checks it
 * against the license's allowed track types. videoAllowed, selectVideo and qualityChoices are all
 * built on that check. trackChoices and selectTrack handle other track types through ids from
 * trackId, so an id is only meaningful against the same current tracks. languageName and
 * trackLabel build display strings.
 */
package com.bradavio.drmx.player

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

/** Resolution scopes used in the license's allowed track types. */
internal const val DRMX_RESOLUTION_SD = "SD"

internal const val DRMX_RESOLUTION_HD = "HD"
internal const val DRMX_RESOLUTION_UHD1 = "UHD1"
internal const val DRMX_RESOLUTION_UHD2 = "UHD2"
internal const val DRMX_VIDEO_RESOLUTION_PREFIX = "VIDEO_"
internal const val DRMX_ALL_VIDEO = "ALL"
/**
 * After permitsHeight strips the "VIDEO_" prefix, "VIDEO_ALL" becomes "ALL", while "ALL_VIDEO"
 * keeps its text. Either value accepts every resolution.
 */
internal const val DRMX_ALL_RESOLUTIONS = "ALL_VIDEO"

/** Track selection helpers for DRM-X playback. */
object DrmXTrackSelection {

    /** Resolve the highest licensed nominal-height step allowed by device policy. */
    internal fun preferredHeight(
        licensedSupportedHeights: List<Int>,
        ceiling: Int?,
    ): Int? = ceiling?.let { height -> licensedSupportedHeights.filter { it in 1..height }.maxOrNull() }

    /** Whether a video height is within the ceiling and the license's allowed resolution scopes. */
    @JvmStatic
    fun permitsHeight(
        height: Int,
        maximumHeight: Int,
        allowedTrackTypes: List<String>,
    ): Boolean {
        // Zero or negative heights, such as Format.NO_VALUE, are rejected, as is anything above
        // the ceiling. A ceiling below 1 therefore rejects every height.
        if (height !in 1..maximumHeight) return false
        val resolution =
            when {
                // Buckets are inclusive upper bounds: 576 is SD, 720 is HD, 1440 is UHD1, and 4320
                // falls through to UHD2.
                height <= 576 -> DRMX_RESOLUTION_SD
                height <= 1080 -> DRMX_RESOLUTION_HD
                height <= 2160 -> DRMX_RESOLUTION_UHD1
                else -> DRMX_RESOLUTION_UHD2
            }
        val scopes =
            allowedTrackTypes
                .map {
                    // Scopes are matched case-insensitively and without the prefix. For example,
                    // "video_full_hd" becomes "FULL_HD" and is then treated as "HD".
                    it.uppercase(Locale.ROOT).removePrefix(DRMX_VIDEO_RESOLUTION_PREFIX).let { scope ->
                        if (scope == "FULL_HD") DRMX_RESOLUTION_HD else scope
                    }
                }
        // An empty allowed list imposes no scope restriction, leaving only the ceiling check.
        return scopes.isEmpty() || scopes.contains(DRMX_ALL_VIDEO) || scopes.contains(DRMX_ALL_RESOLUTIONS) || scopes.contains(resolution)
    }

    /** Licensed and currently supported video tracks. */
    internal fun videoAllowed(
        group: Tracks.Group,
        index: Int,
        info: DrmXPlaybackInfo,
    ): Boolean = group.isTrackSupported(index) && permitsHeight(group.getTrackFormat(index).height, effectiveHeight(info), info.allowedTrackTypes)

    private fun effectiveHeight(info: DrmXPlaybackInfo): Int =
        DrmXCapabilities.maximumPlaybackHeight(
            DrmXDrmSystem.fromName(info.drmSystem),
            info.widevineSecurityLevel,
            info.maximumHeight,
        )

    /** Override video selection with the allowed tracks of the selected (or first) matching group. */
    internal fun selectVideo(
        player: ExoPlayer,
        info: DrmXPlaybackInfo,
        height: Int?,
    ): Boolean {
        // For each video group, keeps the indices that are allowed and, when a height is
        // requested, match it exactly. Groups left with no indices are dropped.
        val selectionGroups =
            player.currentTracks.groups
                .filter { it.type == C.TRACK_TYPE_VIDEO }
                .map { group ->
                    group to
                        (0 until group.length).filter { index ->
                            videoAllowed(group, index, info) &&
                                (height == null || group.getTrackFormat(index).height == height)
                        }
                }.filter { (_, indices) -> indices.isNotEmpty() }
        // A matching group that is already selected wins over others. If nothing matches, the
        // method returns false before touching the parameters.
        val target = selectionGroups.firstOrNull { (group, _) -> group.isSelected } ?: selectionGroups.firstOrNull() ?: return false
        // Earlier video overrides are cleared and video is re-enabled first. The override lists
        // every kept index, so with a null height the player can still adapt among all allowed
        // tracks.
        val selected =
            player.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                // Keep automatic adaptation inside the license- and device-derived height ceiling.
                .setMaxVideoSize(Int.MAX_VALUE, effectiveHeight(info))
                .setOverrideForType(TrackSelectionOverride(target.first.mediaTrackGroup, target.second))
                .build()
        // Assigns only when something differs, so repeating the same request leaves the player's
        // parameters as they are.
        if (player.trackSelectionParameters != selected) player.trackSelectionParameters = selected
        return true
    }

    internal fun qualityChoices(
        player: ExoPlayer,
        info: DrmXPlaybackInfo?,
        requestedHeight: Int?,
    ): List<DrmXTrackChoice> {
        // Without playback info there is no policy to judge against, so no choices are offered.
        val policy = info ?: return emptyList()
        // Video tracks from all groups are keyed by height, with heights of zero or less dropped
        // and the highest first. Equal heights from different groups merge into one choice.
        val variants = player.currentTracks.groups
            .filter { it.type == C.TRACK_TYPE_VIDEO }
            .flatMap { group -> (0 until group.length).map { index -> group to index } }
            .filter { (group, index) -> group.getTrackFormat(index).height > 0 }
            .groupBy { (group, index) -> group.getTrackFormat(index).height }
            .toSortedMap(compareByDescending { it })
        return variants.map { (height, tracks) ->
            val licensed = permitsHeight(height, effectiveHeight(policy), policy.allowedTrackTypes)
            // A height counts as supported if any track of that height in any group is supported.
            val supported = tracks.any { (group, index) -> group.isTrackSupported(index) }
            // For example, 2160 gives "2160p · 4K", 1080 gives "1080p · HD", and 480 gives a plain
            // "480p".
            val scale = when { height >= 4320 -> " · 8K"; height >= 2160 -> " · 4K"; height >= 720 -> " · HD"; else -> "" }
            // "selected" reflects the requested height, not what the player is currently playing.
            // When both checks fail, the license reason is reported.
            DrmXTrackChoice(
                id = height.toString(),
                label = "${height}p$scale",
                selected = requestedHeight == height,
                available = licensed && supported,
                unavailableReason = when {
                    !licensed -> "Not included in this license"
                    !supported -> "Not supported by this device or DRM"
                    else -> null
                },
                height = height,
            )
        }
    }

    /**
     * Lists every track of the type, including unsupported ones, which are marked unavailable.
     */
    internal fun trackChoices(
        player: ExoPlayer,
        type: Int,
    ): List<DrmXTrackChoice> = player.currentTracks.groups.filter { it.type == type }.flatMap { group -> (0 until group.length).map { group to it } }.map { (group, index) ->
        val format = group.getTrackFormat(index)
        DrmXTrackChoice(
            id = trackId(group, index),
            label = trackLabel(format, type, index),
            selected = group.isTrackSelected(index),
            available = group.isTrackSupported(index),
            unavailableReason = if (group.isTrackSupported(index)) null else "Not supported on this device",
            language = group.getTrackFormat(index).language,
        )
    }

    internal fun selectTrack(
        player: ExoPlayer,
        type: Int,
        id: String?,
    ): Boolean {
        val editor = player.trackSelectionParameters.buildUpon().clearOverridesOfType(type)
        // A null id with the text type turns subtitles off. A null id with any other type matches
        // no track and returns false.
        if (id == null && type == C.TRACK_TYPE_TEXT) {
            player.trackSelectionParameters = editor.setTrackTypeDisabled(type, true).build()
            return true
        }
        // The id must match and the track must be supported. Otherwise the method returns false
        // and leaves the parameters unchanged.
        val target = player.currentTracks.groups
            .filter { it.type == type }
            .flatMap { group -> (0 until group.length).map { group to it } }
            .firstOrNull { (group, index) -> trackId(group, index) == id && group.isTrackSupported(index) } ?: return false
        val format = target.first.getTrackFormat(target.second)
        editor.setTrackTypeDisabled(type, false)
        editor.setOverrideForType(TrackSelectionOverride(target.first.mediaTrackGroup, target.second))
        // Also stores the chosen language as a preference, so automatic selection keeps that
        // language after the override is cleared.
        if (type == C.TRACK_TYPE_AUDIO) editor.setPreferredAudioLanguage(format.language)
        if (type == C.TRACK_TYPE_TEXT) editor.setPreferredTextLanguage(format.language).setSelectTextByDefault(true)
        player.trackSelectionParameters = editor.build()
        return true
    }

    /**
     * Combines the track type, the group's hash and the index, so an id is valid only while that
     * same group is among the current tracks.
     */
    private fun trackId(group: Tracks.Group, index: Int): String = "${group.type}:${group.mediaTrackGroup.hashCode()}:$index"

    /** Convert language tags to display names in their own language. */
    @JvmStatic
    fun languageName(
        tag: String?,
        fallback: String = "Unknown language",
    ): String {
        // `und` is the conventional BCP 47 undetermined-language marker, not a usable name.
        if (tag.isNullOrBlank() || tag == "und") return fallback
        // Lowercasing and swapping underscores lets "zh_TW" and "ZH-tw" match the same checks.
        val normalized = tag.lowercase(Locale.ROOT).replace('_', '-')
        // Also matches tags with further subtags after the region or script, such as "zh-hans-"
        // followed by more text.
        if (normalized in listOf("zh-cn", "zh-sg", "zh-hans") || normalized.startsWith("zh-cn-") || normalized.startsWith("zh-sg-") || normalized.startsWith("zh-hans-")) return "简体中文"
        if (normalized in listOf("zh-tw", "zh-hk", "zh-mo", "zh-hant") || normalized.startsWith("zh-tw-") || normalized.startsWith("zh-hk-") || normalized.startsWith("zh-mo-") || normalized.startsWith("zh-hant-")) return "繁體中文"
        // A bare Chinese tag, including the three-letter "zho" and "chi" codes, gets a generic
        // name.
        if (normalized in listOf("zh", "zho", "chi")) return "中文"
        // The name is rendered in the tag's own language, for example "fr" gives "Français". A
        // blank name, or one equal to the raw tag, falls back.
        val locale = Locale.forLanguageTag(tag.replace('_', '-'))
        return locale.getDisplayName(locale).takeIf { it.isNotBlank() && it != tag }
            ?.replaceFirstChar { it.titlecase(locale) }
            ?: fallback
    }

    internal fun trackLabel(
        format: Format,
        type: Int,
        index: Int,
    ): String {
        // Track numbers are shown 1-based, so index 0 becomes "Track 1".
        val defaultLabel = format.label?.takeIf { it.isNotBlank() } ?: "Track ${index + 1}"
        // When the language is missing or unrecognized, the format label or track number takes its
        // place.
        val language = languageName(format.language, defaultLabel)
        val details = listOfNotNull(
            if (type == C.TRACK_TYPE_AUDIO) when (format.channelCount) {
                // Only these four channel counts get a name; any other count adds nothing.
                1 -> "Mono"
                2 -> "Stereo"
                6 -> "5.1"
                8 -> "7.1"
                else -> null
            } else {
                null
            },
            if (format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO != 0) "Audio description" else null,
            if (format.roleFlags and C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND != 0) "SDH" else null,
        )
        // For example, English 5.1 audio with the describes-video role becomes "English · 5.1 ·
        // Audio description".
        return listOf(language, *details.toTypedArray()).joinToString(" · ")
    }
}
