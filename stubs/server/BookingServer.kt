// Stand-in for the studio's booking server, which cannot be had here: a small working replacement
// on the JDK's HTTP server, serving every endpoint the app calls from in-memory data that it loads
// from theme_<company>.json and studio.json beside it (members, pricing groups, balances, a weekly
// class schedule and standing bookings). Every answer is computed from the request and the clock.
package bookingserver

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.TemporalAdjusters

class BookingServer(port: Int = 0, private val clock: Clock = Clock.systemDefaultZone()) {
    class Balance(val group: String, var amount: Int, val expires: String?, val recharges: String?)
    class Member(val username: String, val password: String, val token: String, val balances: List<Balance>)
    class Lesson(val id: Int, val weekday: Int, val time: String, val classtype: String, val difficulty: String,
                 val school: Int, val teacher: String, val comment: String, val capacity: Int,
                 val substitute: String?, val canceled: Boolean?, val is_workshop: Boolean?)
    class Standing(val member: String, @SerializedName("class") val lesson: Int, val week: Long)
    class Studio(val company: String, val news: String?, val bookingDeadlineMinutes: Long, val lateCancelHours: Long,
                 val groups: Map<String, Boolean>, val members: List<Member>, val schedule: List<Lesson>,
                 val bookings: List<Standing>)
    class Booking(val id: Int, val member: Member, val lesson: Lesson, val date: LocalDate, val balance: Balance,
                  var canceled: Boolean = false, var canceledLate: Boolean = false)

    private val gson = Gson()
    private val studio = gson.fromJson(text("studio.json"), Studio::class.java)
    private val theme = JsonParser.parseString(text("theme_${studio.company}.json")).asJsonObject
    private val bookings = mutableListOf<Booking>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        for (b in studio.bookings) {
            val member = studio.members.first { it.username == b.member }
            val lesson = studio.schedule.first { it.id == b.lesson }
            val date = monday(b.week).plusDays(lesson.weekday - 1L)
            bookings.add(Booking(bookings.size + 1, member, lesson, date, member.balances.first()))
        }
        http.createContext("/") { exchange ->
            val (status, body) = try {
                answer(exchange)
            } catch (e: Exception) {
                400 to error("Bad request: ${e.message}")
            }
            val bytes = gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start(): BookingServer = apply { http.start() }

    fun stop() = http.stop(0)

    private fun text(name: String) = BookingServer::class.java.getResource("/$name")!!.readText()

    private fun now() = LocalDateTime.now(clock)

    /** The Monday of the week that is `week` weeks from this one. */
    private fun monday(week: Long): LocalDate =
            LocalDate.now(clock).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(week)

    private fun startOf(lesson: Lesson, date: LocalDate) = LocalDateTime.of(date, LocalTime.parse(lesson.time))

    private fun form(exchange: HttpExchange): Map<String, String> =
            exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { "=" in it }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

    private fun answer(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path.trim('/').split("/")
        val query = form(exchange).takeIf { exchange.requestMethod == "POST" }
                ?: (exchange.requestURI.query ?: "").split("&").filter { "=" in it }.associate {
                    it.substringBefore("=") to it.substringAfter("=")
                }
        if (path[0] == "app_theme" && path.size == 2) {
            if (path[1] != studio.company) return 404 to error("Unknown company.")
            return 200 to theme
        }
        if (path == listOf("api", "login") && exchange.requestMethod == "POST") {
            val member = studio.members.firstOrNull { it.username == query["username"] && it.password == query["password"] }
                    ?: return 200 to error("Wrong username or password.")
            return 200 to mapOf("token" to member.token)
        }
        val auth = exchange.requestHeaders.getFirst("Authorization")
        val member = studio.members.firstOrNull { "token ${it.token}" == auth }
        if (auth != null && member == null) {
            return 403 to mapOf("detail" to "Invalid token.")
        }
        if (path.size == 3 && path[1] == "timetable2") {
            return timetable(path[2].toInt(), query["week"]!!.toLong(), member)
        }
        member ?: return 403 to mapOf("detail" to "Authentication credentials were not provided.")
        return when {
            path == listOf("api", "visitbalance") -> 200 to member.balances.map { balance(it) }
            path == listOf("api", "booking") && exchange.requestMethod == "POST" ->
                200 to book(member, query["class_id"]!!.toInt(), LocalDate.parse(query["date"]), query["restrict"] ?: "")
            path.size == 3 && path[1] == "booking" && exchange.requestMethod == "DELETE" ->
                200 to cancel(member, path[2].toInt())
            else -> 404 to error("Not found.")
        }
    }

    private fun active(lesson: Lesson, date: LocalDate) =
            bookings.filter { it.lesson == lesson && it.date == date && !it.canceled && !it.canceledLate }

    private fun timetable(company: Int, week: Long, member: Member?): Pair<Int, Any> {
        if (company != theme.get("companyID").asInt) return 404 to error("Unknown company.")
        val days = (1..7).map { weekday ->
            val lessons = studio.schedule.filter { it.weekday == weekday }.sortedBy { it.time }
            val date = monday(week).plusDays(weekday - 1L)
            mapOf("date" to date.toString(), "classes_and_status" to lessons.map { lesson ->
                val startsAt = startOf(lesson, date)
                val taken = active(lesson, date).size
                val own = bookings.firstOrNull { it.member == member && it.lesson == lesson && it.date == date && !it.canceled }
                val status = when {
                    !startsAt.isAfter(now()) -> "PAST"
                    startsAt.minusMinutes(studio.bookingDeadlineMinutes).isBefore(now()) -> "DEADLINE"
                    own != null -> "BOOKED"
                    taken >= lesson.capacity -> "WAITLIST"
                    else -> "OPEN"
                }
                mapOf("class_day" to lesson, "user_status_code" to status, "user_booking" to own?.let { booking(it) },
                        "remaining_text" to "$taken/${lesson.capacity}", "substitute" to lesson.substitute,
                        "canceled" to (lesson.canceled == true))
            })
        }
        return 200 to mapOf("timetable" to days, "news" to studio.news)
    }

    private fun describe(lesson: Lesson, date: LocalDate) = "${lesson.classtype} (${lesson.difficulty}) on $date at ${lesson.time}"

    private fun booking(b: Booking) = mapOf("id" to b.id, "description" to describe(b.lesson, b.date), "canceled_late" to b.canceledLate)

    private fun balance(b: Balance) = mapOf("amount" to b.amount, "expires" to b.expires, "recharges" to b.recharges,
            "pricing_group" to mapOf("name" to b.group, "treat_as_unlimited" to (studio.groups[b.group] == true)))

    private fun error(message: String) = mapOf("error" to message)

    private fun book(member: Member, classId: Int, date: LocalDate, restrict: String): Map<String, Any> {
        val lesson = studio.schedule.firstOrNull { it.id == classId && it.weekday == date.dayOfWeek.value }
                ?: return error("No such class on that date.")
        val startsAt = startOf(lesson, date)
        if (lesson.canceled == true) return error("This class is not running.")
        if (!startsAt.isAfter(now())) return error("This class has already started.")
        val own = bookings.firstOrNull { it.member == member && it.lesson == lesson && it.date == date && !it.canceled }
        if (own != null && own.canceledLate) {
            own.canceledLate = false
            return mapOf("booking" to booking(own), "balance" to balance(own.balance))
        }
        if (own != null) return error("You are already booked into this class.")
        if (startsAt.minusMinutes(studio.bookingDeadlineMinutes).isBefore(now())) return error("It is too late to book this class.")
        if (active(lesson, date).size >= lesson.capacity) return error("This class is full.")
        val payer = member.balances.firstOrNull {
            val unlimited = studio.groups[it.group] == true
            when (restrict) {
                "unlimited-only" -> unlimited
                "limited-only" -> !unlimited && it.amount > 0
                else -> unlimited || it.amount > 0
            }
        } ?: return error("You have no visit balance that can pay for this class.")
        if (studio.groups[payer.group] != true) payer.amount--
        val created = Booking((bookings.maxOfOrNull { it.id } ?: 0) + 1, member, lesson, date, payer)
        bookings.add(created)
        return mapOf("booking" to booking(created), "balance" to balance(payer))
    }

    private fun cancel(member: Member, id: Int): Map<String, Any> {
        val b = bookings.firstOrNull { it.id == id && it.member == member && !it.canceled && !it.canceledLate }
                ?: return error("No such booking.")
        val untilStart = Duration.between(now(), startOf(b.lesson, b.date))
        if (untilStart.isNegative) return error("This class has already started.")
        if (untilStart < Duration.ofHours(studio.lateCancelHours)) {
            b.canceledLate = true
            return mapOf("success" to true, "message" to "Canceled less than ${studio.lateCancelHours} hours before the class: the visit is not given back.")
        }
        b.canceled = true
        if (studio.groups[b.balance.group] != true) b.balance.amount++
        return mapOf("success" to true, "message" to "Your booking for ${describe(b.lesson, b.date)} is canceled.")
    }
}
