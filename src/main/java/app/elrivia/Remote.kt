package app.elrivia

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONObject

// The app's remote config: fetched from the app's API, cached in the prefs, and the splash logo
// that it names kept in a file.
object Remote {
    // The app's API; tests point it at a local server.
    @Volatile var api = "https://service.example/api/app/v1"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("agh", Context.MODE_PRIVATE)

    fun cached(ctx: Context): JSONObject? = try {
        prefs(ctx).getString("config", null)?.let { JSONObject(it) }
    } catch (_: Exception) { null }

    fun splashLogo(ctx: Context): File = File(ctx.filesDir, "splash_logo")

    // Runs off the UI thread; cb gets the fresh config, or null on any failure (the cache stays).
    fun fetch(ctx: Context, cb: (JSONObject?) -> Unit) {
        val app = ctx.applicationContext
        Thread { cb(try { load(app) } catch (_: Exception) { null }) }.start()
    }

    private fun load(ctx: Context): JSONObject? {
        val res = Http.get("$api/config")
        if (res.code !in 200..299) return null
        val json = JSONObject(res.body)
        val prefs = prefs(ctx)
        prefs.edit().putString("config", res.body).apply()
        val logo = json.optJSONObject("splash")?.optString("logo") ?: ""
        val file = splashLogo(ctx)
        if (logo.isNotEmpty() && (logo != prefs.getString("logo", null) || !file.exists())) {
            if (Http.download(logo, file)) prefs.edit().putString("logo", logo).apply()
        }
        return json
    }
}
