/*
 * Pairs a class with the user's status and booking for it, and parses a response body into this
 * shape through Gson.
 */
package calletix.www.superfit_android

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Gson fills class_day and user_booking from nested JSON objects by field name, so keys must match
 * these names exactly.
 */
data class ClassAndStatus(val class_day: Class?,
                          val user_status_code: String?,
                          val user_booking: Booking?,
                          val remaining_text: String?,
                          val substitute: String?,
                          val canceled: Boolean?
) {

    /// The response can be parsed to json object using gson
    class Deserializer : ResponseDeserializable<ClassAndStatus> {
        override fun deserialize(content: String) = Gson().fromJson(content, ClassAndStatus::class.java)
    }

}
