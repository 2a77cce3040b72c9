/*
 * Describes what a playback client supports and serializes it as a JSON object, adding a fixed
 * advertising flag, a contract version of 1 and a feature list looked up by client platform.
 */
package com.bradavio.drmx.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only watermarkVersion and wiseplaySecurityLevel have defaults; every other property must be
 * passed.
 */
public data class PlaybackPlatformCapabilities(
    public val clientPlatform: String,
    public val drmSystems: List<String>,
    public val manifestTypes: List<String>,
    public val maximumHeight: Int,
    public val secureDecoder: Boolean?,
    public val persistentState: Boolean,
    public val widevineSecurityLevel: String?,
    public val applicationVersion: String?,
    public val sdkVersion: String,
    public val watermarkVersion: Int? = null,
    public val wiseplaySecurityLevel: String? = null
) {
    /**
     * Null optional values are written as explicit JSON nulls via JSONObject.NULL, except
     * watermarkVersion: org.json drops a key put with null, so a null watermarkVersion leaves that
     * key absent.
     */
    internal fun toJson(): JSONObject = JSONObject()
        .put("clientPlatform", clientPlatform)
        .put("drmSystems", JSONArray(drmSystems))
        .put("manifestTypes", JSONArray(manifestTypes))
        .put("maximumHeight", maximumHeight)
        .put("secureDecoder", secureDecoder ?: JSONObject.NULL)
        .put("persistentState", persistentState)
        .put("widevineSecurityLevel", widevineSecurityLevel ?: JSONObject.NULL)
        .put("wiseplaySecurityLevel", wiseplaySecurityLevel ?: JSONObject.NULL)
        .put("applicationVersion", applicationVersion ?: JSONObject.NULL)
        .put("sdkVersion", sdkVersion)
        .put("advertising", true)
        .put("watermarkVersion", watermarkVersion)
        .put("playerContractVersion", 1)
        .put(
            "features",
            JSONArray(DrmXPlayerContract.capabilities(clientPlatform).features)
        )
}
