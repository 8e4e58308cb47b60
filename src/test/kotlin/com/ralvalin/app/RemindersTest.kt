/*
 * Follows an anniversary reminder from the server's anniversary through WorkManager to the
 * notification and its tap. Each anniversary gets unique work named from the user id and the
 * anniversary id, and works() reads every entry under that name, finished or cancelled ones
 * included. The first test checks the delay of the queued work and then runs the worker directly
 * with matching input. It then opens MainActivity from the notification's intent. The second calls
 * ReminderScheduler.update repeatedly with the same input, a different zone, and the reminder
 * switched off.
 */
package com.ralvalin.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.core.app.ActivityScenario
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.ralvalin.stub.StubServer
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Anniversary reminders, from the server's anniversary to the notification's tap. */
@RunWith(AndroidJUnit4::class)
class RemindersTest : StubTest() {
    private val launch = Launch()
    @get:Rule val chain = launch.chain
    private val app get() = launch.app.app

    /**
     * get() blocks until WorkManager returns the list for that unique name.
     */
    private fun works(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    @Test fun aReminderIsQueuedForNineAndItsNotificationOpensTheAnniversaries() {
        // Granted up front so the worker is allowed to post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val date = LocalDate.now().plusDays(10).toString()
        val title = "纪念-" + UUID.randomUUID().toString().take(6)
        val item = Partner("A").call("POST", "/v1/anniversaries", obj("title" to title, "date" to date, "yearly" to true, "reminder" to true))
        val name = "anniversary_${app.api.uid}_${item.getString("id")}"
        // The anniversary.changed event makes the app reschedule through ReminderScheduler.
        launch.compose.waitFor { works(name).any { it.state == WorkInfo.State.ENQUEUED } }
        // The expected run time, computed with the same rule the app schedules with, in the stub
        // server's zone.
        val planned = nextReminderAt(date, true, StubServer.TIME_ZONE, Instant.now())!!
        val delay = works(name).single().initialDelayMillis
        // The delay was fixed at enqueue time, slightly before this check, so a two-minute
        // tolerance absorbs the gap.
        assertTrue("delay $delay", Math.abs(Instant.now().toEpochMilli() + delay - planned.toEpochMilli()) < 120_000)

        // The worker is built directly with the input the scheduler would pass and run
        // synchronously.
        val worker = TestListenableWorkerBuilder<AnniversaryWorker>(app).setInputData(workDataOf("userId" to app.api.uid, "anniversaryId" to item.getString("id"),
            "title" to title, "date" to date, "yearly" to true, "zone" to StubServer.TIME_ZONE)).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        // Picks the one notification whose title matches this anniversary's unique title.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single { shadowOf(it).contentTitle == title }
        // The yearly reminder queues next year's run behind this one.
        assertEquals(2, works(name).size)
        // Tapping it starts MainActivity with the "open" extra, which lands on the anniversaries.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // Relaunches with the saved intent's extras; use closes the scenario when the block ends.
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtras(open)).use {
            launch.compose.waitForText("每个值得记住的日子。")
            launch.compose.waitForText(title)
        }
    }

    @Test fun rescheduleKeepsUnchangedWorkAndCancelsWhatNoLongerReminds() {
        // Built locally rather than posted, so only the scheduler sees it; the date is three days
        // ahead and not yearly.
        val item = obj("id" to "anniv-" + UUID.randomUUID(), "title" to "t", "date" to LocalDate.now().plusDays(3).toString(), "yearly" to false, "reminder" to true, "version" to 1)
        val name = "anniversary_${app.api.uid}_${item.getString("id")}"
        ReminderScheduler.update(app, listOf(item), "Asia/Shanghai")
        val first = works(name).single().id
        ReminderScheduler.update(app, listOf(item), "Asia/Shanghai")
        // The same item and zone leave the queued work untouched, so its id does not change.
        assertEquals(first, works(name).single { it.state == WorkInfo.State.ENQUEUED }.id)
        // A different zone is a different plan: the work is replaced.
        ReminderScheduler.update(app, listOf(item), "Europe/Paris")
        assertTrue(works(name).single { it.state == WorkInfo.State.ENQUEUED }.id != first)
        // copyJson gives a changed copy with reminder off, and the scheduler then cancels the
        // queued work.
        ReminderScheduler.update(app, listOf(item.copyJson().put("reminder", false)), "Europe/Paris")
        assertTrue(works(name).none { it.state == WorkInfo.State.ENQUEUED })
    }
}
