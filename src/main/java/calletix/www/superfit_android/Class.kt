/*
 * Holds one class entry parsed from a JSON response body, with a nested Fuel deserializer that
 * maps the body onto it through Gson.
 */
package calletix.www.superfit_android

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Every field is nullable, so a missing JSON key leaves that field null instead of failing the
 * parse.
 */
data class Class(val difficulty: String?,
                  val id: Int?,
                  val school : Int?,
                  val classtype: String?,
                  val time: String?,
                  val comment: String?,
                  val color: String?,
                  val teacher: String?,
                  val is_workshop: Boolean?
) {

    /// The response can be parsed to json object using gson
    class Deserializer : ResponseDeserializable<Class> {
        override fun deserialize(content: String) = Gson().fromJson(content, Class::class.java)
    }

}
