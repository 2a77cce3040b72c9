package com.bradavio.drmx.player

/**
 * Offline license renewal policy.
 */
data class DrmXOfflineConfiguration(
  /** Whether to renew automatically while online. */
  val autoRenewWhenOnline: Boolean = true,
  /** Seconds before expiry to attempt renewal, from zero seconds to 365 days. */
  val renewBeforeSeconds: Long = 24 * 60 * 60,
  /** Retry interval after an unfinished or failed renewal, from 60 seconds to one day. */
  val retryIntervalSeconds: Long = 5 * 60,
) {
  /**
   * Out-of-range values throw IllegalArgumentException. The defaults of 86,400 and 300 seconds
   * pass.
   */
  init {
    require(renewBeforeSeconds in 0..(365L * 24 * 60 * 60))
    require(retryIntervalSeconds in 60..(24 * 60 * 60))
  }
}
