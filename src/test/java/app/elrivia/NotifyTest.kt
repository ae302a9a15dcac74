/*
 * Robolectric tests of Notify and NotifyJob on the application context. They cover the channel
 * made at app start, scheduling tied to the saved token, and polling against a local server. The
 * After hook clears App.foreground because one test sets it and the flag outlives the test.
 */
package app.elrivia

import android.app.NotificationManager
import android.app.job.JobScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The getter reads the scheduler again on every access, so each check sees the current pending
     * jobs.
     */
    private val jobs get() = app.getSystemService(JobScheduler::class.java).allPendingJobs

    @After
    fun background() { App.foreground = false }

    @Test
    fun channelExistsOnceTheAppHasStarted() {
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notify.CHANNEL))
    }

    @Test
    fun pollingIsScheduledOnlyWithAToken() {
        Notify.schedule(app, 60)
        assertTrue(jobs.isEmpty())
        Notify.saveToken(app, "t1", "u1")
        Notify.schedule(app, 60)
        Notify.schedule(app, 60)
        // Scheduling twice with one id leaves a single job. 60 minutes gives 3,600,000 ms, above
        // the 15 minute floor.
        assertEquals(1, jobs.size)
        assertEquals(60 * 60_000L, jobs[0].intervalMillis)
        Notify.cancel(app)
        assertTrue(jobs.isEmpty())
        Notify.schedule(app, 30)
        // clearToken also cancels the job scheduled just before it.
        Notify.clearToken(app)
        assertTrue(jobs.isEmpty())
        assertNull(Notify.token(app))
    }

    @Test
    fun jobPostsNewItemsOnceAndNotInForeground() {
        var items = """[{"id":1,"title":"A","body":"a","url":"https://site.example/1"},{"id":2,"title":"B","body":"b","url":""}]"""
        // Any other bearer value gets 401, so a poll that posts proves the header is sent.
        val server = localServer { ex ->
            if (ex.requestHeaders.getFirst("Authorization") == "Bearer t1") 200 to """{"items":$items}""" else 401 to ""
        }
        val nm = app.getSystemService(NotificationManager::class.java)
        val shown = shadowOf(nm)
        try {
            Remote.api = server.base
            Notify.saveToken(app, "t1", "u1")
            val job = Robolectric.setupService(NotifyJob::class.java)
            job.poll()
            assertEquals(2, shown.size())
            assertEquals("A", shown.getNotification(1).extras.getString("android.title"))
            nm.cancelAll()
            // The first poll posted ids 1 and 2 and stored 2. Both are at or below 2 now, so
            // nothing is posted.
            job.poll()
            assertEquals(0, shown.size())
            App.foreground = true
            items = """[{"id":3,"title":"C","body":"c","url":""}]"""
            job.poll()
            // Id 3 is new, but the app is in front, so nothing is shown.
            assertEquals(0, shown.size())
        } finally { server.stop(0) }
    }
}
