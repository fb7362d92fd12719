/*
 * Process-wide singleton that fetches the weekly timetable and books or cancels classes over HTTP
 * with Fuel, using the auth token kept under "token" in the "prefs" shared preferences. Each
 * request reads that token through token(): bookClass and cancelBooking do nothing when it is
 * empty, while fetch sends it only if present. Results go back through a completion callback as a
 * success flag plus a message. A 403 reply instead calls delegate.onShouldLogOut, and a "detail"
 * field in a booking or cancel reply clears the stored token. fetch cancels any earlier timetable
 * request and replaces timetable only after a successful decode.
 */
package calletix.www.superfit_android

import android.content.Context
import com.github.kittinunf.fuel.httpDelete
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.fuel.json.responseJson
import java.util.Locale

/**
 * This handles everything to do with retrieving the timetable and booking and cancelling classes.
 *
 */
class TimetableModel private constructor() {
	/**
	 * Told to log out when the server answers 403; while null, that signal is dropped.
	 */
	var delegate: TimetableModelDelegate? = null
	/**
	 * Starts empty and is replaced only by a successful fetch.
	 */
	var timetable = Timetable(arrayOf(), null)
	/**
	 * Only fetch sets and cancels this; booking and cancel requests are not tracked here.
	 */
	var currentRequest: CancellableRequest? = null

	/**
	 * The instance is created on first use of Holder; with the private constructor, sharedInstance
	 * is the only way to reach the model.
	 */
	private object Holder {
		val INSTANCE = TimetableModel()
	}

	companion object {
		val sharedInstance: TimetableModel by lazy { Holder.INSTANCE }
	}


	fun fetch(company: Int, week: Int, complete: (Boolean, String) -> Unit) {
		// Cancels the previous timetable request so a late reply for an older week cannot
		// overwrite the timetable; that cancelled call then ends quietly through the interruption
		// check below.
		currentRequest?.cancel()
		var server = Constants.Server
		var url = "$server/api/timetable2/$company/?week=$week&version=2"
		println("fetching $url")
		var request = url.httpGet()
		// Sends only the language part of the default locale, e.g. "en_GB" becomes "en".
		request = request.header(Pair("Accept-Language", Locale.getDefault().toString().split("_")[0]))
		var auth = token()
		if (auth.length > 0) {
			request = request.header(mapOf("Authorization" to "token " + auth))
		}
		currentRequest = request.responseObject(Timetable.Deserializer()) { _, response, result ->
			var errString = ""
			val (_timetable, err) = result
			if (err != null) {
				// a cancelled request needs no callback
				if (err.causedByInterruption) {
					return@responseObject
				}
				// A 403 is treated as an expired login: the delegate is told, and complete gets
				// false with an empty message.
				if (response.statusCode == 403) {
					delegate?.onShouldLogOut()
					complete(false, errString)
					return@responseObject
				}
				complete(false, "ERROR: Could not contact server. Please check your internet connection.\n$err")
				return@responseObject
			} else {
				// A decode that yields null still reports success but keeps the previous
				// timetable.
				if (_timetable != null) {
					timetable = _timetable
				}
				complete(true, errString)
			}
		}
	}

	/**
	 * Book into a class.
	 *
	 * @param date the date of the class
	 * @param classId should match what's coming back from the timetable api
	 * @param restrict booking restriction sent to the server
	 * @param complete callback
	 */
	fun bookClass(date: String, classId: Int, restrict: String, complete: (Boolean, String) -> Unit) {
		var url = Constants.Server + "/api/booking/?format=json"
		val auth = token()
		if (auth.length == 0) {
			return
		}
		val headers = mapOf("Authorization" to "token " + auth)
		url.httpPost(listOf("class_id" to classId, "date" to date, "restrict" to restrict)).header(headers)
			.responseJson { _, response, result ->
				val (data, error) = result
				var errString: String
				// Checked before the error branch, so a 403 goes to the logout path rather than
				// the generic connection message.
				if (response.statusCode == 403) {
					delegate?.onShouldLogOut()
					complete(false, "")
					return@responseJson
				}
				if (error != null) {
					errString = "ERROR: Could not contact server. Please check your internet connection.\n$error"
					complete(false, errString)
					return@responseJson
				} else if (data == null || data.obj() == null) {
					errString = "Could not book: got a bad response from the server."
					complete(false, errString)
					return@responseJson
				} else {
					val json = data.obj()
					// A "detail" reply clears the stored token and is reported as the error.
					if (json.has("detail")) {
						val detail = json.get("detail").toString()
						errString = detail
						println(errString)
						this.setToken("")
						complete(false, errString)
						return@responseJson
					}
					if (json.has("error")) {
						complete(false, json.get("error").toString())
						return@responseJson
					}
					// The success reply must contain balance.pricing_group.name and
					// booking.description, e.g. "You booked Yoga with Standard"; org.json throws
					// if either is missing.
					val balance = json.getJSONObject("balance")
					val pricingGroup = balance.getJSONObject("pricing_group")
					val name = pricingGroup.getString("name")
					val booking = json.getJSONObject("booking")
					val description = booking.getString("description")
					complete(true, "You booked $description with $name")
				}
			}
	}

	fun cancelBooking(bookingId: Int, complete: (Boolean, String) -> Unit) {
		val url = "${Constants.Server}/api/booking/$bookingId/?format=json"
		val auth = token()
		if (auth.length == 0) {
			return
		}

		val headers = mapOf("Authorization" to "token " + auth)
		// Redirects are not followed, so a redirect reply is handled as is rather than fetched.
		url.httpDelete().header(headers).allowRedirects(false).responseJson { _, response, result ->
			val (data, error) = result
			if (response.statusCode == 403) {
				delegate?.onShouldLogOut()
				complete(false, "")
				return@responseJson
			}

			if (error != null) {
				val errString = "ERROR: Could not contact server. Please check your internet connection.\n$error"
				complete(false, errString)
			} else if (data != null && data.content != "") {
				val json = data.obj()
				if (json.has("detail")) {
					this.setToken("")
					complete(false, json.get("detail").toString())
					return@responseJson
				}
				// A reply carrying "success" reports its "message" field; any other reply reports
				// its "error" field.
				if (json.has("success")) {
					complete(true, json.get("message").toString())
					return@responseJson
				} else {
					complete(false, json.get("error").toString())
					return@responseJson
				}
			} else {
				val errString = "ERROR: empty response from server. Your class may not have been uncanceled.\n$error"
				complete(false, errString)
			}

		}
	}

	/**
	 * Reads through MainActivity.sharedInstance's context and returns "" when no token is stored,
	 * which the request methods treat as logged out.
	 */
	fun token(): String {
		val context = MainActivity.sharedInstance
		val sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
		val defaultValue = ""
		return sharedPref.getString("token", defaultValue)!!
	}

	/**
	 * Passing "" logs the user out; commit writes synchronously, so the next token() call sees the
	 * new value.
	 */
	fun setToken(token: String) {
		if (token.length == 0) {
			println("Clearing token - logging out.")
		}
		val context = MainActivity.sharedInstance
		val sharedPref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
		with (sharedPref.edit()) {
			putString("token", token)
			commit()
		}
	}

}
