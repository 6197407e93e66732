/*
 * Builds the app-wide database, settings, auth and notification objects in onCreate and exposes
 * them as lateinit properties, so they can be used only after onCreate has run. Two coroutines
 * then run on a shared IO scope. One reacts to changes of the signed-in user. The other runs
 * startup housekeeping in a fixed order, which includes handing ownerless legacy sessions and
 * segments to the restored user.
 */
package com.talsavia.app

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.room.withTransaction
import androidx.work.Configuration
import com.talsavia.app.auth.SessionAuth
import com.talsavia.app.data.AppSettings
import com.talsavia.app.data.AutoRecordDatabase
import com.talsavia.app.data.PendingAudioCleanup
import com.talsavia.app.notifications.NotificationController
import com.talsavia.app.recording.RecordingService
import com.talsavia.app.upload.UploadScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AutoRecordApplication : Application(), Configuration.Provider {
    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the other.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    lateinit var database: AutoRecordDatabase
        private set
    lateinit var settings: AppSettings
        private set
    lateinit var auth: SessionAuth
        private set
    lateinit var notifications: NotificationController
        private set

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build()

    override fun onCreate() {
        super.onCreate()
        database = AutoRecordDatabase.create(this)
        settings = AppSettings(this)
        auth = SessionAuth(this)
        notifications = NotificationController(this)
        notifications.createChannels()
        applicationScope.launch {
            // When the signed-in user changes, cancel uploads and stop any running recording.
            var previousUser: String? = auth.userId
            auth.state.collect { state ->
                if (previousUser != null && previousUser != state.userId) {
                    UploadScheduler.cancel(this@AutoRecordApplication)
                    startService(
                        Intent(this@AutoRecordApplication, RecordingService::class.java)
                            .setAction("com.talsavia.app.action.STOP"),
                    )
                }
                previousUser = state.userId
            }
        }
        applicationScope.launch {
            settings.removeLegacyUploadSettings()
            val restored = auth.restore()
            // Legacy rows are claimed only when restore yields a user id.
            restored?.let { claimLegacy(it) }
            database.dao().recoverInterrupted()
            PendingAudioCleanup.sweep(filesDir, database.dao())
            UploadScheduler.migrateAndEnqueue(this@AutoRecordApplication)
        }
    }

    suspend fun claimLegacy(owner: String) {
        // Both claims run in one transaction, so a failure leaves neither applied.
        database.withTransaction {
            database.dao().claimLegacySessions(owner)
            database.dao().claimLegacySegments(owner)
        }
    }
}
