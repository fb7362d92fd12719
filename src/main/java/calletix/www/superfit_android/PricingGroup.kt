/*
 * Models a pricing group by name and unlimited flag, with a Fuel deserializer that parses a JSON
 * response body through Gson.
 */
package calletix.www.superfit_android

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class PricingGroup(
        val name: String,
        val treat_as_unlimited: Boolean) {
    class Deserializer : ResponseDeserializable<PricingGroup> {
        override fun deserialize(content: String) = Gson().fromJson(content, PricingGroup::class.java)
    }
}
