/*
 * Checks a remote JSON manifest for a newer Android build, asks the user, then downloads, verifies
 * and hands the APK to the system installer. check() fetches and filters the manifest, then shows
 * a prompt whose accept button calls download(). download() streams the file into the cache while
 * hashing it, and verifyPackage() compares package name, version code and signers with the
 * installed app. All network and file work runs on one executor, every UI change goes through
 * ui(), and close() stops both.
 */
package com.bradavio.drmx.universalplayer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** Offers in-app updates for installs that are not managed by Google Play. */
class PlayerUpdates(private val activity: Activity) {
    /**
     * Manifest entry for one release: version code, download address, exact size in bytes and
     * lowercase hex SHA-256 of the APK.
     */
    private data class Release(
        val build: Int,
        val url: String,
        val bytes: Long,
        val digest: String
    )

    private val origin = "https://updates.example/downloads/"
    /**
     * One thread serializes manifest fetches and downloads, so a later task waits for the running
     * one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Only the most recently shown dialog, kept so close() can dismiss it.
     */
    private var prompt: AlertDialog? = null

    fun check() {
        // Google Play installs are updated by the store.
        if (activity.packageManager.getInstallerPackageName(activity.packageName) ==
            "com.android.vending"
        ) {
            return
        }
        executor.execute {
            val release = runCatching {
                read(origin + "drmx-player-updates.json") { input ->
                    val maxBytes = 16 * 1024
                    // One byte beyond the limit is allocated so an oversized body is detected: the
                    // loop stops when size passes maxBytes or the stream ends.
                    val bytes = ByteArray(maxBytes + 1)
                    var size = 0
                    while (size <= maxBytes) {
                        val count = input.read(bytes, size, bytes.size - size)
                        if (count < 0) break
                        size += count
                    }
                    // An empty body, or one longer than 16384 bytes, fails here, and runCatching
                    // turns that into no release.
                    require(size in 1..maxBytes)
                    // A missing key or wrong type throws JSONException, which runCatching also
                    // absorbs.
                    val android = JSONObject(bytes.decodeToString(0, size)).getJSONObject("android")
                    Release(
                        android.getInt("build"),
                        android.getString("url"),
                        android.getLong("bytes"),
                        android.getString("sha256")
                    )
                }
            }.getOrNull()
            if (release == null) return@execute
            val current = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // Offered only if newer than the installed version code, sized between 1 byte and
            // 200,000,000 bytes, with a 64-character lowercase hex digest, and with the exact url
            // built from origin and build, e.g. build 42 must end in preview.42.apk.
            if (
                release.build <= versionCode(current) ||
                release.bytes !in 1..200_000_000 ||
                !release.digest.matches(Regex("[a-f0-9]{64}")) ||
                release.url != "${origin}DRMX-Player-Android-1.0.0-preview.${release.build}.apk"
            ) {
                return@execute
            }
            ui {
                prompt = AlertDialog.Builder(activity)
                    .setTitle(R.string.update_available)
                    .setMessage(activity.getString(R.string.update_confirm, release.build))
                    .setPositiveButton(R.string.update) { _, _ -> download(release) }
                    .setNegativeButton(R.string.later, null)
                    .show()
            }
        }
    }

    private fun download(release: Release) {
        // Not cancelable, so it stays up until the final ui block dismisses it, whatever the
        // outcome.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.updating)
            .setMessage(activity.getString(R.string.download_progress, 0))
            .setCancelable(false)
            .show()
            .also { prompt = it }
        executor.execute {
            val directory = File(activity.cacheDir, "player-updates")
            val file = runCatching {
                // Creates the cache subdirectory on first use; failure throws and the update
                // counts as failed.
                check(directory.isDirectory || directory.mkdirs())
                // The player- prefix is what the cleanup below matches.
                val temporary = File.createTempFile("player-", ".apk", directory)
                try {
                    val digest = MessageDigest.getInstance("SHA-256")
                    var size = 0L
                    var progress = -1
                    read(release.url) { input ->
                        temporary.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            // The interrupt check lets close() stop the download between reads;
                            // leaving the loop that way reaches the throw below, while end of
                            // stream returns from use and skips it.
                            while (!Thread.currentThread().isInterrupted) {
                                val count = input.read(buffer)
                                if (count < 0) return@use
                                size += count
                                // Rejects a body longer than the manifest size before writing it,
                                // bounding disk use to release.bytes.
                                require(size <= release.bytes)
                                output.write(buffer, 0, count)
                                digest.update(buffer, 0, count)
                                // Integer percent, e.g. 3,000,000 of 12,000,000 bytes gives 25; a
                                // UI update is posted only when it changes, so at most 101 are
                                // posted.
                                val percent = (size * 100 / release.bytes).toInt()
                                if (percent != progress) {
                                    progress = percent
                                    ui {
                                        if (dialog.isShowing) {
                                            dialog.setMessage(
                                                activity.getString(
                                                    R.string.download_progress, percent
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                            throw InterruptedException()
                        }
                    }
                    // The file must match both the declared size and the digest; each byte becomes
                    // two lowercase hex digits to compare with the lowercase digest accepted in
                    // check().
                    require(
                        size == release.bytes &&
                            digest.digest().joinToString("") { "%02x".format(it) } == release.digest
                    )
                    // Runs after the hash check, so the package parser only sees a file matching
                    // the manifest.
                    verifyPackage(temporary, release.build)
                    // Remove installers left over from earlier updates after a day.
                    directory.listFiles()?.filter {
                        // The new download is excluded, so the file about to be installed is never
                        // removed.
                        it != temporary &&
                            it.name.startsWith("player-") &&
                            it.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000
                    }?.forEach { it.delete() }
                } catch (e: Exception) {
                    // Any failure, including interruption, deletes the partial or rejected file
                    // before rethrowing to runCatching.
                    temporary.delete()
                    throw e
                }
                temporary
            }.getOrNull()
            ui {
                dialog.dismiss()
                // started is true only when a verified file exists and the install activity
                // launched; the installer reads the content URI through the granted read
                // permission.
                val started = file?.let { installer ->
                    val uri = FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.updates",
                        installer
                    )
                    runCatching {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                    }.isSuccess
                } == true
                // Download, verification and launch failures all show the same retry dialog.
                if (!started) {
                    prompt = AlertDialog.Builder(activity)
                        .setTitle(R.string.update_failed)
                        .setMessage(R.string.retry_update)
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
            }
        }
    }

    /** Requires the downloaded package to match this app's id, the expected build and the installed signers. */
    private fun verifyPackage(file: File, build: Int) {
        val packages = activity.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { PackageManager.GET_SIGNING_CERTIFICATES } else
            { @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES }
        val installed = packages.getPackageInfo(activity.packageName, flags)
        // getPackageArchiveInfo returns null for an archive it cannot parse, which fails here.
        val download = requireNotNull(packages.getPackageArchiveInfo(file.path, flags))
        require(download.packageName == activity.packageName)
        require(versionCode(download) == build.toLong())
        val signers = signers(installed)
        // Requires a non-empty signer set on the installed app and exact set equality with the
        // download, so a build with any different or extra signer is rejected.
        require(!signers.isNullOrEmpty() && signers == signers(download))
    }

    private fun signers(value: PackageInfo): Set<Signature>? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            value.signingInfo?.apkContentsSigners?.toSet()
        } else {
            @Suppress("DEPRECATION")
            value.signatures?.toSet()
        }

    /**
     * Both branches yield Long, so callers compare version codes the same way on every API level.
     */
    private fun versionCode(value: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) value.longVersionCode else
            { @Suppress("DEPRECATION") value.versionCode.toLong() }

    /**
     * Runs action on the response body and returns its result; the stream is closed by use and the
     * connection disconnected even when action throws.
     */
    private fun <T> read(address: String, action: (InputStream) -> T): T {
        val connection = URL(address).openConnection() as HttpsURLConnection
        return try {
            // A redirect answer is not followed, so it fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8000
            connection.readTimeout = 15000
            connection.useCaches = false
            check(connection.responseCode == HttpsURLConnection.HTTP_OK)
            connection.inputStream.use(action)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Drops action if the activity is finishing or destroyed when it runs, so no dialog targets a
     * dead window.
     */
    private fun ui(action: () -> Unit) {
        activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) action() }
    }

    /**
     * shutdownNow interrupts a running download, whose loop then throws and deletes its file, and
     * queued tasks never start.
     */
    fun close() {
        executor.shutdownNow()
        prompt?.dismiss()
    }
}
