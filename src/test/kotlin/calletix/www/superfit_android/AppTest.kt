package calletix.www.superfit_android

import android.content.Intent
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import bookingserver.BookingServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset

/**
 * Runs the app under Robolectric against the stand-in booking server, whose clock stands at
 * Wednesday 16 December 2026, 12:00: Monday's and Tuesday's classes are past, Wednesday's 12:15
 * class is too late to book, and the 18:00 class is within the late-cancel window.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        init {
            // Each test stops its server, so a connection kept alive from an earlier test is dead,
            // and a DELETE sent on it fails where a GET would be sent again.
            System.setProperty("http.keepAlive", "false")
        }
        val clock: Clock = Clock.fixed(Instant.parse("2026-12-16T12:00:00Z"), ZoneOffset.UTC)
        // Constants.Server is read once, so every test of this JVM uses the same port.
        val port: Int = System.getProperty("superfit.server")?.substringAfterLast(":")?.toInt()
                ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("superfit.server", "http://127.0.0.1:$it") }
    }

    val app get() = RuntimeEnvironment.getApplication()
    lateinit var server: BookingServer

    @Before
    open fun startServer() {
        server = BookingServer(port, clock).start()
    }

    @After
    fun stopServer() = server.stop()

    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** Starts the app from its launcher and opens the MainActivity that the theme screen starts. */
    fun launch(): MainActivity {
        // A new process starts with empty models.
        TimetableModel.sharedInstance.timetable = Timetable(arrayOf(), null)
        VisitBalanceModel.sharedInstance.visitBalances = arrayOf()
        // With a cached theme, the theme screen starts MainActivity for the copy and for the answer.
        val expected = if (app.cacheDir.list()!!.isEmpty()) 1 else 2
        Robolectric.buildActivity(UpdateThemeActivity::class.java).setup()
        val intents = mutableListOf<Intent>()
        waitUntil { nextStarted()?.let { intents.add(it) }; intents.size == expected }
        val main = Robolectric.buildActivity(MainActivity::class.java, intents.last()).setup().get()
        waitUntil { list(main).adapter!!.itemCount > 0 }
        return main
    }

    /** Fills in and sends the login screen that MainActivity started. */
    fun logIn(username: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent()).setup().get()
        login.findViewById<EditText>(R.id.username).setText(username)
        login.findViewById<EditText>(R.id.password).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        return login
    }

    /** Logs a member in, then starts the app again, as the member's next visit does. */
    fun launchAs(username: String): MainActivity {
        launch()
        val login = logIn(username, "$username-pass")
        waitUntil { login.isFinishing }
        // The profile tab reads the member's USC state as the start's balance fetch left it.
        return launch().also { waitUntil { VisitBalanceModel.sharedInstance.visitBalances.isNotEmpty() } }
    }

    fun loginIntent(): Intent {
        val intent = nextStarted()!!
        check(intent.component!!.className == LoginActivity::class.java.name)
        return intent
    }

    fun selectTab(main: MainActivity, id: Int) {
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun list(main: MainActivity): RecyclerView = main.findViewById(R.id.list)

    /** The row at this position of a list, scrolled into view and laid out. */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The timetable row of the class with this id in the week shown. */
    fun classRow(main: MainActivity, classId: Int): View {
        val adapter = list(main).adapter as MyTimetableCellRecyclerViewAdapter
        val position = (0 until adapter.itemCount).first { adapter.getItemForPosition(it)!!.class_and_status?.class_day?.id == classId }
        return row(list(main), position)
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()
}
