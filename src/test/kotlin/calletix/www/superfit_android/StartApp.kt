package calletix.www.superfit_android

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import bookingserver.BookingServer
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's start command (left out of the test run): the stand-in server on today's clock, the
 * launcher screen, then MainActivity's timetable, each printed as the texts it shows.
 */
class StartApp : AppTest() {
    override fun startServer() {
        // Unlike the base class, no clock is passed, so the server's default clock applies.
        server = BookingServer(port).start()
    }

    private fun texts(view: View): List<String> = when {
        // A view that is not shown drops its whole subtree, so texts of hidden children never
        // print.
        !view.isShown -> emptyList()
        // Button is tested before TextView because a Button is also a TextView.
        view is Button -> listOf("[${view.text}]")
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun show(title: String, lines: List<String>) = println("\n== $title ==\n" + lines.joinToString("\n"))

    @Test
    fun start() {
        println("Stand-in booking server at ${server.url}")
        val theme = Robolectric.buildActivity(UpdateThemeActivity::class.java).setup().get()
        show("UpdateThemeActivity", texts(theme.window.decorView))
        var next: android.content.Intent? = null
        // Only the first started activity is taken. With a cached theme, a second MainActivity
        // start is left unread.
        waitUntil { next = nextStarted(); next != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitUntil { list(main).adapter!!.itemCount > 0 }
        show("MainActivity", texts(main.window.decorView))
        show("Timetable, scrolled through", (0 until list(main).adapter!!.itemCount).map { texts(row(list(main), it)).joinToString("  ") })
    }
}
