/*
 * Tracks which ad events were already reported for the current ad occurrence, so that repeats can
 * be dropped.
 */
package com.bradavio.drmx.player

internal class DrmXAdEventLedger {
    private var occurrence: String? = null; private val observed=linkedSetOf<String>(); private var terminal=false
    fun reset() { occurrence=null; observed.clear(); terminal=false }
    /**
     * Returns false when the key is already current, so a repeated start keeps earlier progress; a
     * new key clears it.
     */
    fun start(key:String): Boolean { if(occurrence==key) return false; occurrence=key; observed.clear(); terminal=false; return true }
    // Progress events are reported once per occurrence; complete or skip closes it.
    fun accept(name:String): Boolean { if(occurrence==null||terminal) return false; if(name=="adcomplete"||name=="adskip"){terminal=true;return true}; return if(name in setOf("adimpression","adfirstquartile","admidpoint","adthirdquartile")) observed.add(name) else true }
}
