package calletix.www.superfit_android

import android.content.Context
import com.github.kittinunf.fuel.httpGet
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Locale

class CachedFile {
    fun getFilename(endpoint: String): String {
        return "${sha1Hash(endpoint)}.json"
    }

    /// Returns data retrieved from the given url, and stores it for later
    /// This allows us to do a last ditch err, to use the cache.
    fun fetch(context: Context, endpoint: String, complete: (json: JSONObject?) -> Unit) {
        val filename = getFilename(endpoint)
        val file = File(context.cacheDir, filename)
        // complete may run twice: with the cached copy, then with the network result or null.
        if (file.exists()) {
            // We have a copy of this data.
            val json = file.readText()
            complete(JSONObject(json))
        }

        // Sends only the language part of the locale: "en_US" sends "en".
        endpoint.httpGet().header(Pair("Accept-Language", Locale.getDefault().toString().split("_")[0])).timeout(7000).responseString { request, response, result ->
            try {
                val json = result.component1()
                if (json == null) {
                    complete(null)
                } else {
                    complete(JSONObject(json))
                    // Reached only after parsing succeeds, so invalid JSON is never cached.
                    file.writeText(json)
                }
            } catch (e: JSONException) {
                complete(null)
            }
        }
    }
}
