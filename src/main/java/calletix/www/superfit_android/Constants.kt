/*
 * Parses one company's JSON settings string into typed read-only properties: colours, contact
 * details, links, flags and text blocks. The global `constants` holds the instance, and
 * `sharedInstance` reads and writes it. An instance must be assigned before anything reads
 * `sharedInstance`, or the read throws. `getCompanyResource` joins the stored asset name with
 * `MainActivity.sharedInstance` to find drawable ids.
 */
package calletix.www.superfit_android

import android.graphics.Color
import android.net.Uri
import com.google.gson.JsonObject
import com.google.gson.JsonParser

var constants: Constants? = null

class Constants(assetName: String, fileStringData: String) {

    companion object {

        /**
         * The `!!` getter throws a NullPointerException while `constants` is still null.
         */
        var sharedInstance: Constants
            get() { return constants!! }
            set(con) { constants = con }

        /**
         * Reads the `superfit.server` system property, falling back to the literal URL when it is
         * unset.
         */
        val Server = System.getProperty("superfit.server", "https://booking-api.example")

        /**
         * Booking-mode codes, distinguished only by value: 0, 1 and 2.
         */
        val USCBookingDefault = 0
        val USCBookingUSCOnly = 1
        val USCBookingStudioOnly = 2
    }

    val CompanyAssetName: String

    val CompanyID: Int
    val SchoolName: String
    val ThemeColor: Int
    val ThemeBarColor: Int
    val ThemeBarTextColor: Int

    val CanceledColor: Int
    val CanceledDarkColor: Int

    val StudioAddress: String
    val StudioEmail: String
    val StudioPhone: String
    val Schools: JsonObject

    val StudioWebsite: Uri
    val StudioWebsiteBookingSystem: Uri
    val StudioInstagram: Uri
    val StudioFacebook: Uri


    val TimetableShowAvailability: Boolean
    val CanStudentsUncancel: Boolean
    val MixpanelToken: String
    val text: JsonObject

    /**
     * Fills `%s` in the pattern with `CompanyAssetName`. For example, "logo_%s" with asset "acme"
     * looks up the drawable "logo_acme". Returns 0 when no such drawable exists.
     */
    fun getCompanyResource(format: String) : Int {
        val activity = MainActivity.sharedInstance
        val resources = activity.resources
        val resourceString = String.format(format, CompanyAssetName)
        return resources.getIdentifier(resourceString, "drawable", activity.packageName)
    }

    init {
        val jsonParser = JsonParser()
        // Any required key that is absent makes `get` yield null, so the following accessor
        // throws. A value of the wrong JSON type also throws.
        val rootObj = jsonParser.parse(fileStringData).asJsonObject
        assert(fileStringData.isNotEmpty())
        assert(assetName.isNotEmpty())

        CompanyAssetName = assetName
        CompanyID = rootObj.get("companyID").asInt
        SchoolName = rootObj.get("schoolName").asString
        // `Color.parseColor` accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException on anything it cannot parse.
        ThemeColor = Color.parseColor(rootObj.get("themeColor").asString)
        ThemeBarColor = Color.parseColor(rootObj.get("themeBarColor").asString)
        ThemeBarTextColor = Color.parseColor(rootObj.get("themeBarTextColor").asString)

        CanceledColor = Color.parseColor(rootObj.get("canceledColor").asString)
        CanceledDarkColor = Color.parseColor(rootObj.get("canceledDarkColor").asString)

        StudioAddress = rootObj.get("studioAddress").asString
        StudioEmail = rootObj.get("studioEmail").asString
        StudioPhone = rootObj.get("studioPhone").asString
        Schools = rootObj.get("schools").asJsonObject

        StudioWebsite = Uri.parse(rootObj.get("studioWebsite").asString)
        StudioWebsiteBookingSystem = Uri.parse(rootObj.get("studioWebsiteBookingSystem").asString)
        StudioInstagram = Uri.parse(rootObj.get("studioInstagram").asString)
        StudioFacebook = Uri.parse(rootObj.get("studioFacebook").asString)
        TimetableShowAvailability = rootObj.get("timetableShowAvailability").asBoolean
        CanStudentsUncancel = rootObj.get("canStudentsUncancel").asBoolean
        MixpanelToken = rootObj.get("mixpanelToken").asString
        text = rootObj.get("text").asJsonObject
    }
}
