/*
 * Schedules a single background upload job for pending audio segments through WorkManager under
 * one unique name, and cancels it when the signed-in user has nothing pending. enqueue takes the
 * network constraint from the upload settings and the conflict policy from its flags.
 * migrateAndEnqueue first waits for the old unique job to be cancelled, and cancel stops both
 * jobs.
 */
package com.talsavia.app.upload

import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.talsavia.app.AutoRecordApplication

import java.util.concurrent.TimeUnit

object UploadScheduler {
    private const val UNIQUE_NAME = "pending-audio-upload-v2"
    private const val LEGACY_UNIQUE_NAME = "pending-audio-upload"

    suspend fun enqueue(app: AutoRecordApplication, replaceExisting: Boolean = false, appendIfRunning: Boolean = false) {
        // With no signed-in user, nothing is scheduled or cancelled.
        val uid = app.auth.userId ?: return
        val dao = app.database.dao()
        if (!dao.hasPendingSegments(uid)) {
            WorkManager.getInstance(app).cancelUniqueWork(UNIQUE_NAME)
            return
        }
        val wifiOnly = app.settings.currentUploadConfig().wifiOnly
        val constraints = uploadConstraints(wifiOnly)
        // Failed runs retry with linear backoff, in 60-second steps per attempt.
        val work = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(app).enqueueUniqueWork(
            UNIQUE_NAME,
            when {
                // REPLACE wins when both flags are set. With neither flag, an existing queued or
                // running job is kept and this request is dropped.
                replaceExisting -> ExistingWorkPolicy.REPLACE
                appendIfRunning -> ExistingWorkPolicy.APPEND_OR_REPLACE
                else -> ExistingWorkPolicy.KEEP
            },
            work,
        )
    }

    suspend fun migrateAndEnqueue(app: AutoRecordApplication) {
        // result.get() blocks until the legacy cancel completes, so the old job is gone before the
        // new one is enqueued.
        WorkManager.getInstance(app).cancelUniqueWork(LEGACY_UNIQUE_NAME).result.get()
        enqueue(app)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        WorkManager.getInstance(context).cancelUniqueWork(LEGACY_UNIQUE_NAME)
    }
}

/**
 * Wi-Fi-only mode requires a validated, internet-capable Wi-Fi network, with CONNECTED as the
 * fallback network type.
 */
fun uploadConstraints(wifiOnly: Boolean): Constraints =
    if (wifiOnly) Constraints.Builder().setRequiredNetworkRequest(
        NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .build(),
        NetworkType.CONNECTED,
    ).build()
    else Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
