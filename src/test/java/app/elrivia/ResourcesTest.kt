/*
 * Robolectric checks on resources. The main layout, inflated under the app theme, must hold each
 * looked-up id with the expected view class. The file provider must map files under
 * cacheDir/camera to content URIs.
 */
package app.elrivia

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.RuntimeEnvironment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mainLayoutHasEveryViewTheCodeLooksUp() {
        // The theme wrapper lets attributes from Theme_App resolve, and a null parent returns the
        // layout's own root unattached.
        val root = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_App)).inflate(R.layout.activity_main, null)
        // The web view must sit directly inside a SwipeRefreshLayout, not merely exist.
        assertTrue(root.findViewById<WebView>(R.id.web).parent is SwipeRefreshLayout)
        assertTrue(root.findViewById<View>(R.id.progress) is ProgressBar)
        assertTrue(root.findViewById<View>(R.id.offline) is LinearLayout)
        assertTrue(root.findViewById<View>(R.id.retry) is Button)
        assertTrue(root.findViewById<View>(R.id.onboarding) is WebView)
        assertTrue(root.findViewById<View>(R.id.splash) is LinearLayout)
        assertTrue(root.findViewById<View>(R.id.splashLogo) is ImageView)
        assertTrue(root.findViewById<View>(R.id.splashText) is TextView)
    }

    @Test
    fun fileProviderServesTheCameraFolder() {
        val f = File(File(app.cacheDir, "camera").apply { mkdirs() }, "photo-1.jpg")
        // The authority is the package name plus ".files". The expected URI shows the camera
        // folder served under the path name camera.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", f)
        assertEquals("content://app.elrivia.files/camera/photo-1.jpg", uri.toString())
    }
}
