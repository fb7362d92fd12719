package calletix.www.superfit_android

import android.content.Context
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

// The VisitBalanceModel object fetches and analyzes the VisitBalances received from the server
class VisitBalanceModel private constructor() {

    // Internal USC preference value
    val bookingType: Int
        get() = MainActivity.sharedInstance.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("bookingType", Constants.USCBookingDefault)

    // Singleton object
    private object Holder { val instance = VisitBalanceModel() }

    companion object {
        /**
         * Lazily created single shared instance.
         */
        val sharedInstance: VisitBalanceModel by lazy { Holder.instance }
    }

    // Stores visit balances
    var visitBalances : Array<VisitBalance> = arrayOf()

    // Check to see if the user has a USC membership
    fun hasUSC (): Boolean {
        val sharedPref = MainActivity.sharedInstance.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        val hasUSC = sharedPref.getBoolean("hasUSC", false)
        return hasUSC
    }

    var currentRequest: CancellableRequest? = null

    fun fetch (complete: (Boolean, String) -> Unit) {
        // Check existing request
        if (currentRequest != null) {
            // Only one request is tracked; a new fetch cancels the one still in flight.
            currentRequest?.cancel()
        }

        // Build request
        var url = Constants.Server + "/api/visitbalance/?format=json"
        println("fetching $url")
        var request = url.httpGet()
        val token = TimetableModel.sharedInstance.token()
        // With an empty token, the request is sent without an Authorization header.
        if (token.isNotEmpty()) {
            request = request.header(mapOf("Authorization" to "token $token"))
        }

        currentRequest = request.responseJson { _, _, result ->
            // Parse request response
            val (json, err) = result
            if (err != null) {
                complete(false,
                        "ERROR: Could not contact server. Please check your internet connection.\n" + err.toString())
                return@responseJson
            }
            // The whole list is replaced. The response body is expected to be a JSON array of
            // visit balances.
            visitBalances = Gson().fromJson(json?.array().toString(), object : TypeToken<Array<VisitBalance>>() {}.type)

            // Search for USC
            var hasUSC = false
            for (balance in visitBalances) {
                // USC membership is a substring match on the pricing group name; one matching
                // balance is enough.
                if (balance.pricing_group.name.contains("Urban Sports Club")) {
                    hasUSC = true
                    break
                }
            }

            // Write info to shared preferences
            val sharedPref = MainActivity.sharedInstance.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            // commit() writes synchronously, so the new flags are stored before complete() runs
            // and the UI reads them.
            sharedPref.edit().apply {
                putBoolean("hasUSC", hasUSC)
                // Without USC, the booking type is reset to the default so a previously cycled
                // value does not persist.
                if (!hasUSC) {
                    putInt("bookingType", Constants.USCBookingDefault)
                }
            }.commit()

            // Complete success
            complete(true, "")
        }
    }
}
