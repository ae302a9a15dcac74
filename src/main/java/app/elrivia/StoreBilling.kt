package app.elrivia

import org.json.JSONArray
import org.json.JSONObject

// The in-app-purchase client that createBilling may hand the activity, and the JSON results that
// jsCallback passes to the page's window.__aghAppCb.
interface StoreBilling {
    fun connect()
    fun dispose()
    fun purchase(sku: String, payload: String, cb: (String) -> Unit)
    fun consume(token: String)
    fun restore(cb: (String) -> Unit)

    companion object {
        fun fail(message: String): String =
            JSONObject().put("ok", false).put("error", message).toString()

        fun items(list: List<JSONObject>): String =
            JSONObject().put("ok", true).put("items", JSONArray(list)).toString()
    }
}
