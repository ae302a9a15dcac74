/*
 * Blocking HTTP helpers built on HttpURLConnection. get returns the status and text body, and
 * download writes the body to a file. Both send the same User-Agent and disconnect in finally, and
 * they block the calling thread.
 */
package app.elrivia

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

// Small HTTP helpers.
object Http {
    /**
     * code is the HTTP status; body may be empty.
     */
    class Res(val code: Int, val body: String)

    fun userAgent(): String =
        "AghApp/10.0.0+10 (direct) Android"

    // Tiny JSON GET → status code + body (error body for non-2xx responses, empty if none).
    fun get(url: String, headers: Map<String, String> = emptyMap(), timeout: Int = 12000): Res {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", userAgent())
            // Caller headers are applied after the defaults, so a caller can replace Accept or
            // User-Agent.
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            // Reading responseCode sends the request. Network exceptions propagate to the caller,
            // unlike download, which catches them.
            val code = conn.responseCode
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            return Res(code, body)
        } finally {
            conn.disconnect()
        }
    }

    // Streams a URL to a file via a ".part" temp file. Returns true on success.
    fun download(url: String, to: File, timeout: Int = 15000): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.setRequestProperty("User-Agent", userAgent())
            val code = conn.responseCode
            // The return inside try still runs finally, so the connection is closed, and a non-2xx
            // response writes no file.
            if (code !in 200..299) return false
            // The temp file sits next to the target, so the target is only replaced once the whole
            // copy finishes.
            val tmp = File(to.parentFile, "${to.name}.part")
            conn.inputStream.use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out) } }
            // The rename result is the return value, so a failed rename reports false.
            tmp.renameTo(to)
        } catch (e: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }
}
