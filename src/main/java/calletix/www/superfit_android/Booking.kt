package calletix.www.superfit_android

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Booking(val description: String?,
                      val id: Int,
                      val canceled_late: Boolean
) {

    /// The response can be parsed to json object using gson
    class Deserializer : ResponseDeserializable<Booking> {
        /**
         * Gson matches JSON keys to property names; a missing id or canceled_late reads 0 or
         * false.
         */
        override fun deserialize(content: String) = Gson().fromJson(content, Booking::class.java)
    }

}
