/*
 * Posts an anniversary notification and, for yearly entries, queues its own next run. Input data
 * carries the user, anniversary id, title, date, zone and yearly flag. After the user and
 * permission checks, the notification opens MainActivity on anniversaries, and the successor
 * reuses the same input and unique work name.
 */
package com.ralvalin.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.TimeUnit

class AnniversaryWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as RalvaLinApp
        val userId = inputData.getString("userId") ?: return Result.success()
        // Work queued for a different account ends as success without notifying, so it is neither
        // retried nor rescheduled.
        if (app.api.uid != userId) return Result.success()
        ReminderScheduler.createChannel(app)
        if (!ReminderScheduler.allowed(app)) return Result.success()
        val id = inputData.getString("anniversaryId") ?: return Result.success()
        val intent = Intent(app, MainActivity::class.java).putExtra("open", "anniversaries").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The id hash is both the request code and the notification id, so each run replaces that
        // anniversary's earlier notice.
        val open = PendingIntent.getActivity(app, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(app, ReminderScheduler.CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setContentTitle(inputData.getString("title") ?: "今天值得纪念")
            .setContentText("栖秋 · 记得和对方说一句温柔的话。")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // If posting is refused, the worker returns before the yearly block, so no next run is
        // queued.
        try { NotificationManagerCompat.from(app).notify(id.hashCode(), notification) } catch (_: SecurityException) { return Result.success() }
        if (inputData.getBoolean("yearly", false)) {
            val zone = ZoneId.of(inputData.getString("zone") ?: "Asia/Shanghai")
            // For 2019-03-05 seen on 2025-06-10 this gives 2026-03-05; withYear turns 29 February
            // into 28 February in non-leap years.
            val date = LocalDate.parse(inputData.getString("date")).withYear(Instant.now().atZone(zone).year + 1)
            val next = date.atTime(9, 0).atZone(zone).toInstant().let { if (it <= Instant.now()) date.plusYears(1) else date }.atTime(9, 0).atZone(zone).toInstant()
            val repeat = OneTimeWorkRequest.Builder(AnniversaryWorker::class.java).setInputData(inputData).setInitialDelay(Duration.between(Instant.now(), next).toMillis(), TimeUnit.MILLISECONDS).addTag("reminders_$userId").build()
            WorkManager.getInstance(app).enqueueUniqueWork("anniversary_${userId}_$id", ExistingWorkPolicy.APPEND_OR_REPLACE, repeat)
        }
        return Result.success()
    }
}
