/*
 * Visit balance that Gson decodes from a JSON response body; expires and recharges may be null,
 * and Deserializer lets Fuel's responseObject produce it.
 */
package calletix.www.superfit_android

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class VisitBalance(val amount: Int, val pricing_group: PricingGroup, val expires: String?, val recharges: String?) {
	class Deserializer : ResponseDeserializable<VisitBalance> {
		override fun deserialize(content: String): VisitBalance? {
			val gson = Gson()
			return gson.fromJson(content, VisitBalance::class.java)
		}
	}
}
