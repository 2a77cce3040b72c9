/*
 * Private predicate that is true only for Activity instances.
 */
package com.bradavio.drmx.player

import android.app.Activity

private object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Activity
}
