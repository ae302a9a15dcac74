/*
 * Runs each scheduled poll on a worker thread. The worker fetches the notification list with the
 * saved token and posts every item whose id is above the stored high-water mark. It then saves the
 * new mark. The "notif_last" pref is the only state kept between runs.
 */
package app.elrivia

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import org.json.JSONObject

// The periodic job that Notify schedules: polls the app's API for new notifications and posts
// them.
class NotifyJob : JobService() {
    /**
     * Returning true tells the scheduler the work goes on in the thread. jobFinished with false
     * then ends the run without a retry, also after any exception from poll, which is dropped.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            try { poll() } catch (_: Exception) {}
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    // Items arrive as {"items":[{"id":1,"title":"…","body":"…","url":"…"}]}. Those not newer than
    // the newest one seen are skipped, and while the app is in front none is posted.
    fun poll() {
        val token = Notify.token(this) ?: return
        val res = Http.get("${Remote.api}/notifications", mapOf("Authorization" to "Bearer $token"))
        if (res.code !in 200..299) return
        // A non-JSON body throws here, before notif_last is touched.
        val items = JSONObject(res.body).optJSONArray("items") ?: return
        val prefs = Remote.prefs(this)
        val last = prefs.getLong("notif_last", 0L)
        var newest = last
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val id = item.optLong("id")
            // Each id is compared with the mark from before this run, not with the running
            // maximum, so array order doesn't matter. With notif_last 0 and ids 2, 1, both are
            // posted and 2 is saved. A missing id reads as 0 and is skipped.
            if (id <= last) continue
            newest = maxOf(newest, id)
            // Items seen while App.foreground is set still raise the mark, so they are never
            // posted later.
            if (!App.foreground) post(id.toInt(), item)
        }
        prefs.edit().putLong("notif_last", newest).apply()
    }

    private fun post(id: Int, item: JSONObject) {
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(item.optString("url")), this, MainActivity::class.java)
        val n = NotificationCompat.Builder(this, Notify.CHANNEL)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(item.optString("title"))
            .setContentText(item.optString("body"))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build()
        getSystemService(NotificationManager::class.java).notify(id, n)
    }
}
