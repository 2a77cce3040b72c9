/*
 * Holds one validated set of caption display settings and builds it from JSON. The constructor
 * checks every field except the three colors against a fixed set of allowed values. fromJson
 * checks the keys, reads whole numbers and hex colors, and uses the default for any missing key.
 * It then goes through the same constructor, so a parsed value outside those sets fails like a
 * direct call.
 */
package com.bradavio.drmx.player

import android.graphics.Color
import org.json.JSONException
import org.json.JSONObject
import kotlin.math.abs

data class DrmXCaptionStyle(
    val fontFamily: String = "sans-serif",
    val fontScale: Int = 100,
    val fontColor: Int = Color.WHITE,
    val fontOpacity: Int = 100,
    val backgroundColor: Int = Color.BLACK,
    val backgroundOpacity: Int = 75,
    val windowColor: Int = Color.BLACK,
    val windowOpacity: Int = 0,
    val edgeStyle: String = "outline",
) {
    /**
     * A value outside a listed set throws IllegalArgumentException, so fontScale 110 fails even
     * though it lies between 100 and 125.
     */
    init {
        require(fontFamily in setOf("sans-serif", "serif", "monospace"))
        require(fontScale in setOf(50, 75, 100, 125, 150, 175, 200))
        require(fontOpacity in setOf(25, 50, 75, 100))
        require(backgroundOpacity in setOf(0, 25, 50, 75, 100) && windowOpacity in setOf(0, 25, 50, 75, 100))
        require(edgeStyle in setOf("none", "outline", "shadow"))
    }

    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(value: JSONObject): DrmXCaptionStyle {
            val allowed = setOf("fontFamily", "fontScale", "fontColor", "fontOpacity",
                                "backgroundColor", "backgroundOpacity", "windowColor", "windowOpacity", "edgeStyle")
            // One unknown key, for example "fontSize", fails the whole parse instead of being
            // ignored.
            require(value.keys().asSequence().all { it in allowed })
            // Accepts only finite numbers that hold a whole int value.
            fun integer(name: String, fallback: Int): Int = if (!value.has(name)) fallback else {
                val number = value.get(name)
                // The abs check is false for infinity and NaN. Then 75.0 passes while 75.5 fails,
                // because toInt truncates it to 75. A quoted "75" fails because it is not a
                // Number.
                require(number is Number && abs(number.toDouble()) <= Double.MAX_VALUE &&
                    number.toDouble() == number.toInt().toDouble())
                    { "Failed requirement." }
                number.toInt()
            }
            fun color(name: String, fallback: Int): Int = if (!value.has(name)) fallback else {
                val text = value.getString(name)
                // Only the # plus six hex digit form passes, so named colors and eight-digit forms
                // with alpha fail before parseColor. Opacity is kept in its own fields.
                require(Regex("#[0-9a-fA-F]{6}").matches(text)) { "Failed requirement." }
                Color.parseColor(text)
            }
            return DrmXCaptionStyle(
                fontFamily = value.optString("fontFamily", "sans-serif"), fontScale = integer("fontScale", 100),
                fontColor = color("fontColor", Color.WHITE), fontOpacity = integer("fontOpacity", 100),
                backgroundColor = color("backgroundColor", Color.BLACK), backgroundOpacity = integer("backgroundOpacity", 75),
                windowColor = color("windowColor", Color.BLACK), windowOpacity = integer("windowOpacity", 0),
                edgeStyle = value.optString("edgeStyle", "outline"))
        }
    }
}
