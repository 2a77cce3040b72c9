/*
 * Turns a JSON watermark setting into text plus one to three layers, and rejects anything outside
 * strict limits. `parse` returns null when there is no setting. Any invalid field throws
 * `IllegalArgumentException` from `require`, while a layer entry that is not an object fails
 * inside org.json. `requireNumber` checks that each numeric field is present, finite, in range
 * and, by default, a whole number.
 */
package com.bradavio.drmx.player

import android.graphics.Color
import org.json.JSONObject

/**
 * Watermark text and its layers, parsed and validated from a JSON configuration.
 */
class DrmXWatermark internal constructor(
    internal val text: String,
    internal val layers: List<DrmXWatermarkLayer>,
) {
    /**
     * The text is left out of the string form. The version is always 1 because `parse` accepts no
     * other.
     */
    override fun toString(): String = "DrmXWatermark(version=1, layers=${layers.size}, text=[redacted])"

    companion object {
        fun parse(value: Any?): DrmXWatermark? {
            // A missing value or JSON null means no watermark rather than an error.
            if (value == null || value == JSONObject.NULL) return null
            require(value is JSONObject) { "Invalid watermark configuration." }
            value.requireNumber("version", 1.0, 1.0)
            val text = value.opt("text") as? String
            // The text must be non-blank, at most 512 UTF-8 bytes and three lines. It may contain
            // no control characters other than newline, and no Unicode bidirectional embedding,
            // override or isolate characters.
            require(text != null && text.isNotBlank() &&
                    text.toByteArray(Charsets.UTF_8).size <= 512 &&
                    text.count { it == '\n' } <= 2 &&
                    !text.contains("[\\u0000-\\u0009\\u000b-\\u001f\\u007f-\\u009f\\u202a-\\u202e\\u2066-\\u2069]".toRegex())) {
                "Invalid watermark configuration."
            }
            val array = value.optJSONArray("layers")
            require(array != null && array.length() in 1..3) { "Invalid watermark configuration." }
            // `seen.add` returns false for a repeated type, so each of the three types can appear
            // at most once.
            val seen = mutableSetOf<String>()
            val layers = (0 until array.length()).map { index ->
                val layer = array.getJSONObject(index)
                val type = layer.optString("type")
                require(type in listOf("random-static", "diagonal", "full-screen") && seen.add(type) &&
                        layer.opt("color") is String &&
                        layer.getString("color").matches("^#[0-9a-fA-F]{6}$".toRegex()) &&
                        layer.opt("speed") in listOf("slow", "normal", "fast") &&
                        layer.opt("randomAngle") is Boolean) { "Invalid watermark layer." }
                // Speed becomes 28.0 for slow, 9.0 for fast and 16.0 for normal. Opacity is the
                // only field allowed a fraction.
                DrmXWatermarkLayer(
                    type,
                    layer.requireNumber("fontSize", 12.0, 64.0).toFloat(),
                    Color.parseColor(layer.getString("color")),
                    layer.requireNumber("opacity", 0.01, 1.0, integerOnly = false).toFloat(),
                    layer.requireNumber("intervalSeconds", 2.0, 60.0),
                    when (layer.getString("speed")) { "slow" -> 28.0; "fast" -> 9.0; else -> 16.0 },
                    layer.requireNumber("rows", 1.0, 6.0).toInt(),
                    layer.requireNumber("columns", 1.0, 6.0).toInt(),
                    layer.requireNumber("angle", -75.0, 75.0).toFloat(),
                    layer.getBoolean("randomAngle"),
                )
            }
            return DrmXWatermark(text, layers)
        }

        private fun JSONObject.requireNumber(key: String, minimum: Double, maximum: Double, integerOnly: Boolean = true): Double {
            val number = opt(key) as? Number
            // Example: 14 or 14.0 passes, 14.5 fails unless `integerOnly` is false, and NaN or
            // infinity always fails.
            require(number != null && number.toDouble().isFinite() &&
                    number.toDouble() in minimum..maximum &&
                    (!integerOnly || number.toDouble() % 1.0 == 0.0)) { "Invalid watermark configuration." }
            return number.toDouble()
        }
    }
}
