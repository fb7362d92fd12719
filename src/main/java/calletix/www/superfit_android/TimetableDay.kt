/*
 * Holds one timetable day's date and its classes with statuses; Deserializer lets Fuel responses
 * be parsed into it from JSON with Gson.
 */
package calletix.www.superfit_android

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class TimetableDay(
        val date: String?,
        val classes_and_status: Array<ClassAndStatus>?
) {

    class Deserializer : ResponseDeserializable<TimetableDay> {
        override fun deserialize(content: String): TimetableDay = Gson().fromJson(content, TimetableDay::class.java)
    }
}
