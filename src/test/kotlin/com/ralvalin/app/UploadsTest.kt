package com.ralvalin.app

import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import java.io.File
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Background uploads through UploadManager and UploadWorker (WorkManager), against the stub's 64 KiB parts. */
@RunWith(AndroidJUnit4::class)
class UploadsTest : StubTest() {
    private val launch = Launch()
    @get:Rule val chain = launch.chain
    private val compose get() = launch.compose
    private val app get() = launch.app.app

    private fun stage(bytes: ByteArray): String {
        val file = File(app.cacheDir, "upload-${Random.nextInt()}.bin").apply { writeBytes(bytes) }
        return runBlocking { app.uploads.stage(Uri.fromFile(file), "entry") }
    }
    private fun job(id: String) = app.uploads.jobs.value.first { it.s("localId") == id }
    private fun workDone() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("uploads_${app.api.uid}").get().all { it.state.isFinished }

    /**
     * From its row in settings: 暂停 holds a queued upload through a worker run and 继续 sends it on
     * to 已就绪; a run that can't reach the server shows a failed row, and 重试 sends it in parts
     * (64 KiB, 64 KiB, short last) to a ready asset.
     */
    @Test fun rowsPauseResumeAndRetryAFailedUploadThatArrivesWhole() {
        compose.onNodeWithContentDescription("设置").performClick()
        compose.waitForText("缓存与上传")
        val held = stage(Random.nextBytes(1000))
        compose.waitForText("暂停")
        compose.onNodeWithText("暂停").performClick()
        compose.untilOnline { workDone() }
        assertEquals("paused", job(held).s("state"))
        compose.onNodeWithText("继续").performClick()
        compose.untilOnline { compose.hasText("已就绪") }

        val bytes = Random.nextBytes(2 * 65536 + 1000)
        app.api.configure("https://localhost:1")
        val id = stage(bytes)
        compose.untilOnline { compose.hasText("上传失败", substring = true) }
        app.api.configure(Stub.server.baseUrl)
        compose.onNodeWithText("重试").performClick()
        compose.untilOnline { job(id).s("state") == "ready" }
        val done = job(id)
        assertEquals(bytes.size.toLong(), done.getLong("progress"))
        assertArrayEquals(bytes, runBlocking { app.api.media(done.getJSONObject("asset"), "original") }.readBytes())
    }

    /**
     * Pause stops a running upload between parts, with progress through the last part sent; retry
     * resumes the same server upload and skips the parts it already holds (a changed local copy of
     * them never reaches it); cancel drops the job, its file and the server's upload.
     */
    @Test fun pauseResumeAndCancel() {
        val bytes = Random.nextBytes(24 * 65536 + 1000)
        // Watching from before the upload starts, it pauses at the first counted part (a fast machine sends all 25 between two polls).
        fun partial(job: JSONObject) = job.optLong("progress") in 1 until bytes.size
        val pausing = thread { runBlocking { app.uploads.jobs.first { jobs -> jobs.any(::partial) } }.filter(::partial).forEach { app.uploads.pause(it.s("localId")) } }
        val id = stage(bytes)
        compose.untilOnline { !pausing.isAlive && workDone() }
        val paused = job(id)
        val uploadId = paused.s("uploadId")
        val sent = runBlocking { app.api.request("GET", "/v1/uploads/$uploadId") }.array("parts").length()
        assertEquals("paused", paused.s("state"))
        assertTrue("sent $sent of 25 parts", sent in 1 until 25)
        assertEquals(sent * 65536L, paused.getLong("progress"))

        val staged = File(app.local.directory("uploads"), id)
        staged.writeBytes(ByteArray(65536) + bytes.copyOfRange(65536, bytes.size))
        app.uploads.retry(id)
        compose.untilOnline { job(id).s("state") == "ready" }
        assertEquals(uploadId, job(id).s("uploadId"))
        assertArrayEquals(bytes, runBlocking { app.api.media(job(id).getJSONObject("asset"), "original") }.readBytes())

        runBlocking { app.uploads.cancel(id) }
        assertTrue(app.uploads.jobs.value.none { it.s("localId") == id } && !staged.exists())
        val gone = runCatching { runBlocking { app.api.request("GET", "/v1/uploads/$uploadId") } }.exceptionOrNull()
        assertEquals(404, (gone as ApiError).status)
    }
}
