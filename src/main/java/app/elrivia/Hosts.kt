package app.elrivia

import android.net.Uri
import java.security.MessageDigest

// Checks the configured hosts against a list of salted SHA-256 hashes.
object Hosts {
    private val allowed = setOf(
"49d784dfc97e6b64b106cfd1a1ca1792dc3e1a985c0d32d0907de22b9b330218",
"ffd32c09fd1b0e62c4ba5372588f385a3f6bc02a0254a40d4e3934d1a89c6bdb",
"d1e0f6ad22a958b0cde5156a4e289adfbc3cacc066a51f2e287edcf5b19556db"
    )

    private fun hashHost(host: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Changing the "aq|" prefix or the lowercasing changes every digest, so no host would
        // match the allowed set.
        return md.digest(("aq|" + host.lowercase()).toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    // True only when every configured host is present and its hash is allowed; any failure counts
    // as not licensed.
    fun licensed(): Boolean = try {
        val hosts = listOf("service.example", Uri.parse("https://service.example/").host, Uri.parse("https://service.example/api/app/v1").host, Uri.parse("https://service.example/").host)
        // A null host from Uri.parse fails the check instead of throwing.
        hosts.all { it != null && hashHost(it) in allowed }
    } catch (e: Exception) { false }
}
