/*
 * Holds the offline license policy; the duration fields are null when the response omits them or
 * sets them to JSON null.
 */
package com.bradavio.drmx.player

data class OfflineLicensePolicyConfiguration(
    val persistent: Boolean,
    val renewAllowed: Boolean,
    val maximumHeight: Int,
    val allowedTrackTypes: List<String>,
    val licenseDurationSeconds: Long?,
    val rentalDurationSeconds: Long?,
    val playbackDurationSeconds: Long?,
    val renewalDurationSeconds: Long?,
)
