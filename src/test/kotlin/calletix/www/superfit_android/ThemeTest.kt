/*
 * Checks the theme screen. A fetch fills Constants with the studio's values and leaves a copy that
 * lets a later start reach MainActivity while the server is down. A failed fetch shows the
 * connection message and a try-again button, and starts nothing until that button fetches again
 * successfully.
 */
package calletix.www.superfit_android

import android.view.View
import android.widget.Button
import android.widget.TextView
import bookingserver.BookingServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class ThemeTest : AppTest() {
    @Test
    fun themeIsFetchedAndItsCopyServesAStartWithoutServer() {
        launch()
        assertEquals(7, Constants.sharedInstance.CompanyID)
        assertEquals("Muse Kreuzberg", Constants.sharedInstance.Schools["2"].asJsonObject["name"].asString)

        server.stop()
        val theme = Robolectric.buildActivity(UpdateThemeActivity::class.java).setup().get()
        // With the server stopped, the fetch fails and the button appears, yet MainActivity was
        // still started from the copy.
        waitUntil { theme.findViewById<Button>(R.id.tryAgainButton).visibility == View.VISIBLE }
        assertEquals(MainActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun failedFetchShowsTheMessageAndTryAgainFetchesAgain() {
        server.stop()
        val theme = Robolectric.buildActivity(UpdateThemeActivity::class.java).setup().get()
        val tryAgain = theme.findViewById<Button>(R.id.tryAgainButton)
        waitUntil { tryAgain.visibility == View.VISIBLE }
        assertEquals(theme.getString(R.string.internet_connection_failed), theme.findViewById<TextView>(R.id.statusView).text)
        assertEquals(null, nextStarted())

        // The new server uses the same port, because Constants.Server was read only once.
        server = BookingServer(port, clock).start()
        tryAgain.performClick()
        waitUntil { nextStarted() != null }
    }
}
