/*
 * Builds the ongoing recording notification and sets up the channel it posts on. createChannels
 * should run before recording() is posted, because the builder targets the recording channel it
 * creates. recording() picks its title and text from processing first, then pauseReason, and adds
 * a Stop action that starts RecordingService with the STOP action. Tapping the notification body
 * opens MainActivity.
 */
package com.talsavia.app.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.talsavia.app.MainActivity
import com.talsavia.app.R
import com.talsavia.app.recording.RecordingService

class NotificationController(private val context: Context) {
    fun createChannels() {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Clears both fixed-ID notifications and deletes the status channel before the recording
        // channel is created; creating a channel that already exists updates it rather than adding
        // a second one.
        manager.cancel(CONTROL_NOTIFICATION_ID)
        manager.cancel(ALERT_NOTIFICATION_ID)
        manager.deleteNotificationChannel(CHANNEL_STATUS)
        val recording = NotificationChannel(
            CHANNEL_RECORDING,
            "Recording",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Recording controls and elapsed time"
            // Null sound plus no vibration keeps the channel quiet, in line with setSilent on each
            // notification.
            setSound(null, null)
            enableVibration(false)
        }
        manager.createNotificationChannel(recording)
    }

    /**
     * processing takes precedence over pauseReason: recording(t, true, "Call") shows "Processing
     * final audio", not the pause text.
     */
    fun recording(startedAtEpochMs: Long, processing: Boolean = false, pauseReason: String? = null): Notification {
        val builder = baseBuilder(CHANNEL_RECORDING)
            .setContentTitle(
                when {
                    processing -> "Processing final audio"
                    pauseReason != null -> "Recording paused"
                    else -> "Recording meeting"
                }
            )
            .setContentText(
                when {
                    processing -> "Removing long silence…"
                    pauseReason != null -> "$pauseReason. Resumes automatically."
                    else -> "Tap Stop when the meeting is finished"
                }
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .addAction(0, "Stop", serviceAction("com.talsavia.app.action.STOP", 12))

        // The chronometer counts up from startedAtEpochMs, so elapsed time updates live; while
        // processing, no timer is shown.
        if (!processing) {
            builder.setWhen(startedAtEpochMs).setUsesChronometer(true)
        }
        return builder.build()
    }

    /**
     * Shared setup: small icon, low priority, service category, and a body tap that opens
     * MainActivity with request code 10.
     */
    private fun baseBuilder(channel: String): NotificationCompat.Builder {
        return NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_mic)
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    10,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setAutoCancel(false)
    }

    /**
     * getForegroundService lets the Stop tap start RecordingService as a foreground service even
     * when it is not already running.
     */
    private fun serviceAction(action: String, requestCode: Int): PendingIntent {
        return PendingIntent.getForegroundService(
            context,
            requestCode,
            Intent(context, RecordingService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * CHANNEL_STATUS and ALERT_NOTIFICATION_ID are used only in createChannels, to remove the
     * status channel and the alert notification.
     */
    companion object {
        const val CHANNEL_RECORDING = "recording"
        private const val CHANNEL_STATUS = "status"
        const val CONTROL_NOTIFICATION_ID = 1001
        private const val ALERT_NOTIFICATION_ID = 1002
    }
}
