package app.elrivia

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// The app's start under Robolectric, the Android host: launches MainActivity as the launcher
// does, with the -Durl=… deep link as the intent's data when one is given, and prints what the app
// showed. Not a test: the README's start command runs it by name.
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val url = System.getProperty("url")
        val intent = if (url.isNullOrEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        println("finishing: ${activity.isFinishing}")
    }
}
