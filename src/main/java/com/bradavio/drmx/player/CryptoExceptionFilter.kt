/*
 * Private predicate that is true only for MediaCodec.CryptoException errors.
 */
package com.bradavio.drmx.player

import android.media.MediaCodec

private object CryptoExceptionFilter : (Any?) -> Boolean {
    override fun invoke(error: Any?): Boolean = error is MediaCodec.CryptoException
}
