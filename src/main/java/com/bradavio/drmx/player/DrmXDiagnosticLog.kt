/*
 * Records playback and DRM failures as sanitized, de-duplicated JSON reports in private
 * SharedPreferences, and hands them back as readable text or as upload events. record() builds
 * details from the throwable's cause chain through details(), merges the allowed context fields,
 * and then either bumps the count of an identical report or appends a new one. read() drops
 * expired or malformed reports and save() trims the list to size, and every public instance method
 * runs read, modify and save under one process-wide lock. pendingEvents() returns reports whose
 * count exceeds sentCount, and markUploaded() later copies the uploaded counts into sentCount.
 * userMessage() maps the same details to end-user text.
 */
package com.bradavio.drmx.player

import android.content.Context
import android.media.DeniedByServerException
import android.media.MediaCodec
import android.media.MediaDrm
import android.os.Build
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.drm.DrmSession
import java.util.TimeZone
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every instance shares one preferences file and one lock, and reports are kept apart only by the
 * hashed scope stored in each one.
 */
internal class DrmXDiagnosticLog @JvmOverloads constructor(context: Context, scope: String = "") {
    /**
     * The scope is stored only as a 64-character lowercase hex SHA-256 digest, and reads compare
     * against it to pick this instance's reports.
     */
    private val scopeId = MessageDigest.getInstance("SHA-256")
        .digest(scope.toByteArray())
        .joinToString("") { "%02x".format(it) }
    private val preferences = context.applicationContext.getSharedPreferences(
        "com.bradavio.drmx.diagnostics.v1",
        Context.MODE_PRIVATE,
    )

    /**
     * Returns the reportId of the report that was created or bumped, so the same failure repeated
     * with identical details keeps returning one id.
     */
    fun record(operation: String, error: Throwable, context: Map<String, String> = emptyMap()): String =
        synchronized(lock) {
        val now = System.currentTimeMillis()
        val details = details(error)
            .put("recordedSdkVersion", BuildConfig.DRMX_SDK_VERSION)
            .put("androidApi", Build.VERSION.SDK_INT)
            .put("device", safeLabel("${Build.MANUFACTURER} ${Build.MODEL}"))
        // Keys outside CONTEXT_FIELDS are dropped. The else branch covers downloadState,
        // playbackState and cachedBytes, so cachedBytes "1048576" is kept while "1 MB" is
        // discarded.
        context.filterKeys(CONTEXT_FIELDS::contains).forEach { (key, value) ->
            // Accept only enumerated values, or "none" / plain numbers for the other fields.
            val valid = when (key) {
                "activeMode" -> value in setOf("streaming", "offline", "none")
                "network" -> value in setOf("connected", "disconnected", "unknown")
                "securityLevel" -> value in setOf("L1", "L2", "L3", "HW", "EH", "SW", "unknown")
                "provisioningModel" -> value in setOf(
                    "BootCertificateChain",
                    "other",
                    "unknown",
                )
                "provisioningRoute" -> value in setOf("relay", "direct")
                else -> value == "none" || value.matches(Regex("[0-9]{1,20}"))
            }
            // Values already derived from the throwable win, so a provisioningRoute taken from a
            // DrmXProvisioningFailure is never overwritten by the caller's context.
            if (valid && !details.has(key)) details.put(key, value)
        }
        // A name outside the pattern, such as "Playback.Start" with capitals, is stored under the
        // fixed fallback phase.
        val phase = operation.takeIf { it.matches(Regex("[a-z0-9.-]{1,64}")) }
            ?: "android.operation.failed"
        val records = read(now)
        // Reports match only on the same scope, the same phase and an identical serialized details
        // string, so any differing value, even the device label, starts a new report.
        val existing = records.lastOrNull { record ->
            record.optString("scopeId") == scopeId &&
                record.optString("phase") == phase &&
                record.getJSONObject("details").toString() == details.toString()
        }
        // A new report starts at count 0 and is appended, so the increment below brings it to 1.
        val report = existing ?: JSONObject()
            .put("reportId", UUID.randomUUID().toString())
            .put("scopeId", scopeId)
            .put("firstAt", now)
            .put("phase", phase)
            .put("details", details)
            .put("count", 0)
            .put("sentCount", 0)
            .also { records += it }
        // The report is the same object held in records, so this mutation is what gets saved. The
        // count stops at 9999.
        report.put("lastAt", now).put("count", (report.optInt("count") + 1).coerceAtMost(9999))
        // Reports are not moved when bumped, so with 33 entries the earliest-appended one is
        // dropped even if it was just incremented.
        save(records.takeLast(MAX_RECORDS))
        report.getString("reportId")
    }

    fun exportText(): String = synchronized(lock) {
        val now = System.currentTimeMillis()
        val records = read(now)
        // Saving right after reading persists the expiry pruning done by read().
        save(records)
        buildString {
            append("DRM-X Android ${BuildConfig.DRMX_SDK_VERSION} — recent errors (5 hours)\n")
            // Only this scope's reports are exported. Reports from other scopes stay stored but
            // are not shown.
            val scoped = records.filter { it.optString("scopeId") == scopeId }
            if (scoped.isEmpty()) append("No recent errors.\n")
            scoped.forEach { record ->
                append("\nReport: ${record.getString("reportId")}\n")
                append("${timestamp(record.getLong("firstAt"))} to ")
                append("${timestamp(record.getLong("lastAt"))} · ${record.getInt("count")} occurrence(s)\n")
                append("Operation: ${record.getString("phase")}\n")
                val details = record.getJSONObject("details")
                // Every stored detail key is printed, including the SDK version, API level and
                // device label added by record().
                details.keys().forEach { key -> append("$key: ${details.get(key)}\n") }
            }
        }
    }

    fun pendingEvents(): JSONArray = synchronized(lock) {
        val now = System.currentTimeMillis()
        val records = read(now)
        save(records)
        // Takes at most 20 reports of this scope that still have unsent occurrences. For example,
        // count 5 with sentCount 3 is included with occurrences 5.
        JSONArray(records.filter { it.optString("scopeId") == scopeId && it.getInt("count") > it.optInt("sentCount") }.take(20).map { record ->
            JSONObject()
                .put("phase", record.getString("phase"))
                .put("severity", "error")
                .put("timestamp", timestamp(record.getLong("lastAt")))
                .put("details", JSONObject(record.getJSONObject("details").toString())
                    .put("recordedSdkVersion", record.getJSONObject("details").optString("recordedSdkVersion", "unknown"))
                    .put("reportId", record.getString("reportId"))
                    .put("occurrences", record.getInt("count")))
        })
    }

    /**
     * sentCount becomes the occurrences value that was sent, not the current count, so occurrences
     * recorded between pendingEvents() and this call stay pending.
     */
    fun markUploaded(events: JSONArray) {
        synchronized(lock) {
            val records = read(System.currentTimeMillis())
            for (index in 0 until events.length()) {
                val details = events.getJSONObject(index).getJSONObject("details")
                // Matching is by reportId across all scopes. Events whose report has since expired
                // find nothing and are skipped.
                records.firstOrNull { it.getString("reportId") == details.optString("reportId") }
                    ?.put("sentCount", details.optInt("occurrences").coerceAtLeast(0))
            }
            save(records)
        }
    }

    /**
     * Any parse failure inside runCatching yields an empty list, and the next save() then
     * overwrites the stored value.
     */
    private fun read(now: Long): MutableList<JSONObject> = runCatching {
        val raw = preferences.getString("records", "[]").orEmpty()
        // Stored text longer than MAX_BYTES characters is ignored as a whole rather than partly
        // parsed.
        if (raw.length > MAX_BYTES) return mutableListOf()
        val array = JSONArray(raw)
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .filter {
                val firstAt = it.optLong("firstAt")
                // Expiry counts from firstAt, not lastAt. A report first seen at 10:00 and
                // repeating until 14:30 is dropped at a 15:01 read. Entries without firstAt read
                // as 0 and are dropped.
                now - RETENTION_MS <= firstAt && firstAt <= now && it.has("details")
            }
            .takeLast(MAX_RECORDS)
            .toMutableList()
    }.getOrDefault(mutableListOf())

    private fun save(records: List<JSONObject>) {
        val kept = records.toMutableList()
        // Removes the oldest reports first until the serialized JSON text is at most MAX_BYTES
        // characters long.
        while (JSONArray(kept).toString().length > MAX_BYTES && kept.isNotEmpty()) kept.removeAt(0)
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next read() under the lock sees it.
        preferences.edit().putString("records", JSONArray(kept).toString()).apply()
    }

    companion object {
        /**
         * 5 × 60 × 60 × 1000 = 18,000,000 ms, the five hours named in the export header.
         */
        private const val RETENTION_MS = 5L * 60L * 60L * 1000L
        private const val MAX_RECORDS = 32
        private const val MAX_BYTES = 64 * 1024
        /**
         * The lock lives in the companion, so it is shared by every instance in the process.
         */
        private val lock = Any()
        private val CONTEXT_FIELDS = setOf(
            "downloadState",
            "playbackState",
            "activeMode",
            "network",
            "securityLevel",
            "cachedBytes",
            "provisioningModel",
            "provisioningRoute",
        )
        /**
         * Each disallowed character becomes "_", and the result is cut to 80 characters. For
         * example, "Acme Phone+" becomes "Acme Phone_".
         */
        private fun safeLabel(value: String) =
            value.replace(Regex("[^A-Za-z0-9 ._()/:-]"), "_").take(80)

        private fun timestamp(epochMillis: Long): String {
            // SimpleDateFormat is not thread-safe, so a fresh formatter is built for each call.
            // Output is UTC, in the form 2024-01-02T03:04:05.678Z.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(Date(epochMillis))
        }

        fun details(error: Throwable): JSONObject {
            // Walk the cause chain, stopping at 12 entries or at the first repeated instance.
            val causes = mutableListOf<Throwable>()
            var current: Throwable? = error
            while (current != null && causes.size < 12) {
                // Comparison is by identity, so a cause that points back to an earlier one ends
                // the walk instead of looping.
                if (causes.any { it === current }) break
                causes += current
                current = current.cause
            }
            // errorCode comes from the first PlaybackSessionException in the chain, and only when
            // its code fits the lowercase pattern. Otherwise the generic fallback code is used.
            val sessionError = causes.filterIsInstance<PlaybackSessionException>().firstOrNull()
            val code = sessionError?.code
                ?.takeIf { it.matches(Regex("[a-z0-9_]{1,80}")) }
                ?: "android_operation_failed"
            val details = JSONObject()
                .put("errorCode", code)
                .put("exceptionTypes", JSONArray(causes.map { it.javaClass.name.take(120) }))
            causes.filterIsInstance<PlaybackException>().firstOrNull()
                ?.let { details.put("media3ErrorCode", it.errorCode) }
            causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
                ?.let { details.put("httpStatus", it.responseCode) }
            if (causes.any { it is DrmXOfflineLicenseUnavailable }) {
                details.put("offlineLicenseRecoveryRequired", true)
            }
            // A DrmSessionException supplies media3ErrorCode only when no PlaybackException
            // earlier in the chain has already set it.
            causes.filterIsInstance<DrmSession.DrmSessionException>().firstOrNull()?.let {
                if (!details.has("media3ErrorCode")) details.put("media3ErrorCode", it.errorCode)
            }
            causes.filterIsInstance<MediaCodec.CryptoException>().firstOrNull()
                ?.let { details.put("cryptoErrorCode", it.errorCode) }
            // Provisioning failures are looked for only among suppressed exceptions, up to four
            // per cause, not in the cause chain itself.
            val provisioning = causes.flatMap { cause ->
                cause.suppressed.take(4)
            }.filterIsInstance<DrmXProvisioningFailure>().firstOrNull()
            provisioning?.let {
                details.put("provisioningRoute", it.route)
                    .put("provisioningFailure", it.reason)
                    .put("provisioningElapsedMs", it.elapsedMs.coerceIn(0, 300_000))
                it.httpStatus?.let { status -> details.put("provisioningHttpStatus", status) }
            }
            if (causes.any { it is DeniedByServerException }) {
                details.put("drmServerDenied", true)
            }
            // Keep MediaDrm diagnostic info only when it is a short plain token.
            causes.filterIsInstance<MediaDrm.MediaDrmStateException>().firstOrNull()?.let {
                val info = it.diagnosticInfo
                if (info.matches(Regex("[A-Za-z0-9_.-]{1,120}"))) {
                    details.put("diagnosticInfo", it.diagnosticInfo)
                }
                // MediaDrm error ERROR_LICENSE_RESTORE is reported as an offline license needing recovery.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && it.errorCode == MediaDrm.ErrorCodes.ERROR_LICENSE_RESTORE) {
                    details.put("offlineLicenseRecoveryRequired", true)
                }
            }
            // Uses the first cause whose message contains a CDM error number. For example, "CDM
            // error: 368" gives 368, which userMessage() reports as a busy offline license.
            val cdmCode = causes.firstNotNullOfOrNull {
                Regex("""CDM error:?\s*(-?\d+)""", RegexOption.IGNORE_CASE)
                    .find(it.message.orEmpty())?.groupValues?.get(1)?.toIntOrNull()
            }
            cdmCode?.let { details.put("cdmErrorCode", it) }
            details.put(
                "frames",
                JSONArray(
                    causes.flatMap { cause ->
                        cause.stackTrace
                            .filter {
                                it.className.startsWith("com.bradavio.drmx.") ||
                                    it.className.startsWith("androidx.media3.") ||
                                    it.className.startsWith("android.media.")
                            }
                            .take(3)
                            .map { frame -> "${frame.className}.${frame.methodName}:${frame.lineNumber}" }
                    }.distinct().take(8),
                ),
            )
            return details
        }

        fun userMessage(error: Throwable): String {
            val details = details(error)
            // The first matching branch wins, so an online_stream_limit code that also carries
            // HTTP 401 shows the stream-limit text. optInt returns 0 for missing keys, so the
            // comparisons against nonzero codes do not fire when a field is absent.
            return when {
                details.optString("errorCode") == "online_stream_limit" ->
                    "Your account already has two online streams in use. Open Account and stop a stream on another device, then try again."
                details.optString("errorCode") == "download_device_limit" ->
                    "Your account already has two download devices. Open Account and delete a download device to allow this device to download or renew."
                details.optString("errorCode") == "download_device_removed" ->
                    "Downloads are disabled for this device. Open Account to allow downloads again."
                details.optString("errorCode") == "playback_content_not_found" ->
                    "This title is not available for this device's DRM. Choose another title or contact the content provider."
                details.optInt("cryptoErrorCode") == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION ->
                    "This screen cannot meet the video's output-protection requirement. Choose a lower video quality or use a supported display."
                details.optString("errorCode") == "authentication_required" ||
                    details.optInt("httpStatus") == 401 ->
                    "Sign in again to check your playback permission. Your downloaded video is retained."
                details.optInt("httpStatus") == 403 ->
                    "Your account does not currently have permission for this video. Contact the content provider. Your downloaded video is retained."
                details.optString("provisioningFailure") == "authentication" ->
                    "Widevine setup needs a current sign-in. Reopen the app and sign in, then retry."
                details.optString("provisioningFailure") == "rate_limited" ->
                    "Too many Widevine setup attempts. Wait five minutes, then retry."
                details.optString("provisioningFailure") in setOf("timeout", "dns", "tls", "network") ->
                    "Cannot reach the Widevine setup service. Check your connection and retry. Tap Copy log if it continues."
                details.optString("provisioningFailure") == "http" ->
                    "The Widevine setup service could not complete this request. Tap Copy log for support."
                details.optString("errorCode") == "widevine_unavailable" ||
                    details.optInt("media3ErrorCode") == PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED ->
                    "Widevine is unavailable on this device. Check system updates or use another supported device."
                details.optString("errorCode") == "wiseplay_unavailable" ->
                    "WisePlay is unavailable on this device. Use a compatible Huawei device."
                details.optInt("media3ErrorCode") == PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED ->
                    "Widevine device setup did not complete. Check your connection and device updates, then retry."
                details.optString("errorCode") == "no_supported_licensed_video" ->
                    "No video quality is supported by both this device and its license. Try another video or device."
                details.optInt("cdmErrorCode") == 368 -> "Offline license is busy. Stop playback, then try again."
                details.optBoolean("offlineLicenseRecoveryRequired") ->
                    "This downloaded license needs online recovery. Connect to the internet so the app can check your permission and restore it. Your downloaded video is retained."
                details.optInt("media3ErrorCode") == PlaybackException.ERROR_CODE_DRM_LICENSE_EXPIRED ->
                    "Offline license expired. Connect to the internet so the app can renew it if your permission is still valid."
                else -> "${details.getString("errorCode")}. Tap Copy log for details."
            }
        }
    }
}
