/*
 * Runs all queued uploads in the background for the signed-in user, returning retry when the run
 * throws or any job ends in the failed state.
 */
package com.ralvalin.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class UploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as RalvaLinApp
        // Work for another user or a signed-out user ends as success, so it is dropped rather than
        // retried.
        if (app.api.uid.isEmpty() || inputData.getString("userId") != app.api.uid) {
            return Result.success()
        }
        try {
            app.uploads.runAll()
            app.uploads.jobs.value.forEach { job ->
                if (job.s("state") == "failed") return Result.retry()
            }
            return Result.success()
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stops the coroutine instead of being turned into a
            // retry.
            throw e
        } catch (_: Exception) {
            return Result.retry()
        }
    }
}
