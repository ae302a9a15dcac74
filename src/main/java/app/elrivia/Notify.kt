package app.elrivia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build

// The notification channel, the login token that the page hands over, and the polling job that
// NotifyJob runs.
object Notify {
    const val CHANNEL = "agh"
    private const val JOB_ID = 7301

    fun createChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    fun saveToken(ctx: Context, token: String, uid: String) =
        Remote.prefs(ctx).edit().putString("token", token).putString("uid", uid).apply()

    fun token(ctx: Context): String? = Remote.prefs(ctx).getString("token", null)

    fun clearToken(ctx: Context) {
        Remote.prefs(ctx).edit().remove("token").remove("uid").apply()
        cancel(ctx)
    }

    // Without a token there is nothing to poll. The platform runs a periodic job no more often
    // than every 15 minutes, and a job with the same id replaces the earlier one.
    fun schedule(ctx: Context, minutes: Int) {
        if (token(ctx) == null) return
        val job = JobInfo.Builder(JOB_ID, ComponentName(ctx, NotifyJob::class.java))
            .setPeriodic(maxOf(minutes, 15) * 60_000L)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build()
        ctx.getSystemService(JobScheduler::class.java).schedule(job)
    }

    fun cancel(ctx: Context) = ctx.getSystemService(JobScheduler::class.java).cancel(JOB_ID)
}
