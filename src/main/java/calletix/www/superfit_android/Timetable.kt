/*
 * Holds a timetable of days plus an optional news string, parsed from a JSON response body by a
 * Gson-backed Fuel deserializer.
 */
package calletix.www.superfit_android

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Timetable(
        val timetable: Array<TimetableDay>,
        val news: String?
) {
    class Deserializer : ResponseDeserializable<Timetable> {
        override fun deserialize(content: String) = Gson().fromJson(content, Timetable::class.java)
    }
}
