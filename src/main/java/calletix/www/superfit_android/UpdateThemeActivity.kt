/*
 * Downloads the company's theme JSON at startup, installs it as Constants.sharedInstance and then
 * opens MainActivity. onCreate works out companyAssetName from the application id and calls fetch.
 * If the download fails, fetchFailed shows a retry button that calls fetch again. The spinner and
 * the button swap visibility on each attempt.
 */
package calletix.www.superfit_android

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class UpdateThemeActivity : AppCompatActivity() {
	var companyAssetName = "" // company whose theme is fetched, e.g. "muse"
	private val cachedFile = CachedFile()
	private var tryAgainButton: Button? = null
	private var spinner: ProgressBar? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_update_theme)

		tryAgainButton = findViewById(R.id.tryAgainButton)
		tryAgainButton!!.visibility = View.GONE
		tryAgainButton!!.onClick { fetch() }

		spinner = findViewById(R.id.spinner)

		// the company name is the part of the application id after the last '_'
		if (BuildConfig.APPLICATION_ID == "calletix.www.superfit_android") {
			companyAssetName = "muse" // the base application id uses the muse theme
		} else {
			companyAssetName = BuildConfig.APPLICATION_ID.split("_").last()
		}
		fetch()
	}

	fun fetchFailed() {
		val statusView = findViewById<TextView>(R.id.statusView)
		statusView.text = getString(R.string.internet_connection_failed)
		tryAgainButton!!.visibility = View.VISIBLE
		spinner!!.visibility = View.GONE
	}

	fun fetch() {
		val ctx = applicationContext
		val statusView = findViewById<TextView>(R.id.statusView)
		statusView.text = getString(R.string.updating)
		// The magic query value is the first 12 characters of sha1Hash over the company name
		// joined to a fixed suffix.
		val s = sha1Hash(companyAssetName + "MAGIC_SALT_PLACEHOLDER")
		val magic = s.substring(0, 12)

		spinner!!.visibility = View.VISIBLE
		tryAgainButton!!.visibility = View.GONE

		println("Fetching theme for company " + companyAssetName)
		val url = "${Constants.Server}/app_theme/$companyAssetName?magic=$magic"
		// CachedFile hands back null when the theme could not be obtained, which shows the retry
		// state.
		cachedFile.fetch(ctx, url) { theme_json ->
			if (theme_json == null) {
				fetchFailed()
			} else {
				val theme_json_str = theme_json.toString()
				// The theme is installed before MainActivity starts, so that activity opens after
				// the new Constants are in place.
				Constants.sharedInstance = Constants(companyAssetName, theme_json_str)
				startActivity<MainActivity>()
			}
		}
	}
}
