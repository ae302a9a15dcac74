/*
 * Robolectric tests of MainActivity. They cover the refused deep-link launch, the App.foreground
 * flag across resume and pause, isTrusted's URL check, the openExternal and share intents, and the
 * bridge results built by StoreBilling's helpers. Each test builds its own activity through
 * launch.
 */
package app.elrivia

import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() drives the activity through create, start and resume before any assert runs.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    @Test
    fun launchIsRefusedByTheLicenceCheck() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/shop"))).get()
        // The toast is compared character for character, so any change to the app's text breaks
        // this test.
        assertEquals("این نسخه از اپ مجاز نیست.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun foregroundFlagFollowsResumeAndPause() {
        val controller = launch()
        // NotifyJob reads this same flag to hold back its posts.
        assertTrue(App.foreground)
        controller.pause()
        assertFalse(App.foreground)
    }

    @Test
    fun publicCallsBehindTheCheck() {
        val activity = launch().get()
        assertTrue(activity.isTrusted("https://site.example/a?b=1"))
        assertTrue(activity.isTrusted("https://www.site.example/"))
        assertTrue(activity.isTrusted("https://shop.site.example/x"))
        // Plain http, a host that only ends in site.example without a dot boundary, a host that
        // merely starts with it, and null are all refused.
        assertFalse(activity.isTrusted("http://site.example/"))
        assertFalse(activity.isTrusted("https://othersite.example/"))
        assertFalse(activity.isTrusted("https://site.example.evil.example/"))
        assertFalse(activity.isTrusted(null))

        val shadow = shadowOf(activity)
        activity.openExternal("tel:123")
        // nextStartedActivity takes the next started intent from Robolectric's queue, so each
        // check reads the intent from the call just before it.
        val view = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("tel:123", view.dataString)
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE))

        activity.share("Title", "https://site.example/p")
        // share starts a chooser that wraps the SEND intent as EXTRA_INTENT. When title and URL
        // differ, the text is title, newline, URL. When they are equal, the URL appears once.
        val send = shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Title\nhttps://site.example/p", send.getStringExtra(Intent.EXTRA_TEXT))
        activity.share("https://site.example/p", "https://site.example/p")
        val plain = shadow.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://site.example/p", plain.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun bridgeResultsWithoutBilling() {
        // These helpers need no activity. fail gives ok false with the message, and items gives ok
        // true with an array, empty here.
        val fail = JSONObject(StoreBilling.fail("no billing"))
        assertFalse(fail.getBoolean("ok"))
        assertEquals("no billing", fail.getString("error"))
        val restored = JSONObject(StoreBilling.items(emptyList()))
        assertTrue(restored.getBoolean("ok"))
        assertEquals(0, restored.getJSONArray("items").length())
    }
}
