/*
 * Validated action: id of 1 to 64 [-a-zA-Z0-9_] characters, non-blank label of at most 120.
 */
package com.bradavio.drmx.player

data class DrmXPlayerAction(
    val id: String,
    val label: String,
) {
    init {
        require(id.matches(Regex("[-a-zA-Z0-9_]{1,64}")))
        require(label.isNotBlank() && label.length <= 120)
    }
}
