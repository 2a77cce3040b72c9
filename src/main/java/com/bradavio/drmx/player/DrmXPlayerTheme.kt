/*
 * Five packed ARGB colours for the player's background, panels, primary and secondary text, and
 * accent. DrmXPlayerView reads background from its configured theme for the shutter and its own
 * backdrop.
 */
package com.bradavio.drmx.player

import android.graphics.Color

/** Colours of the player surface, panels and controls. */
data class DrmXPlayerTheme(
    val background: Int,
    val panel: Int,
    val text: Int,
    val secondaryText: Int,
    val accent: Int,
) {
    /**
     * Three ready-made presets, two dark and one light. Their fields are immutable Ints, so copy()
     * is the way to vary one.
     */
    companion object {
        val midnight = DrmXPlayerTheme(Color.rgb(8, 10, 18), Color.rgb(22, 26, 40), Color.WHITE, Color.rgb(160, 168, 190), Color.rgb(64, 156, 255))
        val graphite = DrmXPlayerTheme(Color.rgb(24, 24, 24), Color.rgb(44, 44, 44), Color.WHITE, Color.rgb(176, 176, 176), Color.rgb(255, 152, 0))
        val light = DrmXPlayerTheme(Color.rgb(245, 245, 247), Color.WHITE, Color.rgb(20, 20, 24), Color.rgb(96, 96, 108), Color.rgb(0, 102, 204))
    }
}
