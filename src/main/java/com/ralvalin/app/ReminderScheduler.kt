/*
 * Schedules a WorkManager job running AnniversaryWorker for each anniversary that has its reminder
 * on, at the time nextReminderAt picks, and reports whether notifications can be shown. update
 * compares each item's signature with the one saved under reminder_jobs in LocalStore. Only new or
 * changed items are re-enqueued, and jobs whose ids drop out are cancelled.
 */
package com.ralvalin.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object ReminderScheduler {
    const val CHANNEL = "anniversaries"

    /**
     * Returns false when POST_NOTIFICATIONS is denied on API 33 or later, or when the app's
     * notifications are off. Returns true when the channel is absent or its importance is not
     * none.
     */
    fun allowed(context: Context): Boolean {
        val systemPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!systemPermission || !NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        val channel: NotificationChannel? =
            context.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL)
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun createChannel(context: Context) {
        val manager: NotificationManager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "纪念日提醒", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "按空间时区在纪念日上午九点提醒，后台调度可能延迟"
            }
        )
    }

    fun update(app: RalvaLinApp, items: List<JSONObject>, zone: String) {
        val uid = app.api.uid
        // Work names and tags include the uid, so nothing is changed without one.
        if (uid.isEmpty()) return
        createChannel(app)
        val manager = WorkManager.getInstance(app)
        val previous = app.local.read("reminder_jobs") ?: JSONObject()
        val jobs = JSONObject()
        val now = Instant.now()
        items.filter { it.optBoolean("reminder") }.forEach { item ->
            val id = s(item, "id")
            // Items whose time can't be computed, such as a past one-off date or a bad zone, stay
            // out of jobs and are therefore cancelled below.
            val plannedAt = runCatching {
                nextReminderAt(
                    s(item, "nextDate", s(item, "date")),
                    item.optBoolean("yearly"),
                    zone,
                    now,
                    s(item, "date")
                )
            }.getOrNull() ?: return@forEach
            // A signature looks like 3:UTC:<instant>. A new version, zone or planned time changes
            // it and forces a re-enqueue.
            val signature = "${item.optInt("version")}:$zone:$plannedAt"
            jobs.put(id, signature)
            if (s(previous, id) == signature) return@forEach
            // The input data carries what the worker needs to rebuild the reminder. The delay is
            // clamped so it is never negative.
            val request = OneTimeWorkRequestBuilder<AnniversaryWorker>()
                .setInputData(
                    workDataOf(
                        "userId" to uid,
                        "anniversaryId" to id,
                        "title" to s(item, "title"),
                        "date" to s(item, "date"),
                        "yearly" to item.optBoolean("yearly"),
                        "zone" to zone,
                        "plannedAt" to plannedAt.toString()
                    )
                )
                .setInitialDelay(Duration.between(now, plannedAt).toMillis().coerceAtLeast(0), TimeUnit.MILLISECONDS)
                .addTag("reminders_$uid")
                .build()
            // REPLACE swaps out any pending job with the same uid and id.
            manager.enqueueUniqueWork(
                "anniversary_${uid}_$id",
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
        // Ids saved last time but missing from this run lose their work.
        previous.keys().forEach { id ->
            if (!jobs.has(id)) manager.cancelUniqueWork("anniversary_${uid}_$id")
        }
        // Saved last so that the next update compares against this run.
        app.local.write("reminder_jobs", jobs)
    }
}
