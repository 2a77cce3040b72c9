/*
 * Converts a branding JSON object into DrmXPlayerBranding and back. Parsing falls back to defaults
 * wherever a field is missing or invalid, and toJson always writes the same four keys.
 */
package com.bradavio.drmx.player

import java.net.URI
import org.json.JSONObject

fun parsePlayerBranding(brand: JSONObject?): DrmXPlayerBranding {
    // Customization must be enabled explicitly, so a null object or a false or missing flag yields
    // default branding.
    if (brand == null || !brand.optBoolean("canCustomize", false)) return DrmXPlayerBranding()
    // Unknown modes, such as "banner", collapse to "default".
    val mode = brand.optString("mode", "default").takeIf { it in setOf("default", "hidden", "custom") } ?: "default"
    // Only short, credential-free https URLs without a fragment are accepted as logos
    val logoUrl = brand.optString("logoUrl").takeIf {
        // URI syntax errors are caught and treated as rejection, so logoUrl becomes null.
        runCatching {
            val uri = URI(it)
            it.length <= 2048 && uri.scheme == "https" && uri.host != null && uri.userInfo == null && uri.fragment == null
        }.getOrDefault(false)
    }
    // Control characters are removed before the label is cut to 80 characters.
    val label = brand.optString("label", "DRM-X 6.0").filterNot(Char::isISOControl).take(80)
    // A "custom" mode without an accepted logo drops back to "default", so a custom result always
    // has a logo URL.
    return DrmXPlayerBranding(true, if (mode == "custom" && logoUrl == null) "default" else mode, logoUrl, label)
}

/**
 * A missing logo is written as explicit JSON null, so the key is always present.
 */
fun DrmXPlayerBranding.toJson(): JSONObject = JSONObject()
    .put("canCustomize", canCustomize)
    .put("mode", mode)
    .put("logoUrl", logoUrl ?: JSONObject.NULL)
    .put("label", label)
