/*
 * Holds a chapter's title and the millisecond offset where it starts.
 */
package com.bradavio.drmx.player

data class DrmXChapter(val startMs: Long, val title: String)
