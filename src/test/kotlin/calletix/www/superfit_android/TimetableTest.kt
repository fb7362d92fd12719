package calletix.www.superfit_android

import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class TimetableTest : AppTest() {
    private fun button(row: View) = row.findViewById<Button>(R.id.book_button)

    /**
     * The first row's date shows which week the list holds.
     */
    private fun firstDate(main: MainActivity) = text(row(list(main), 0), R.id.date)

    @Test
    fun showsTheWeekForAGuestAndForAMemberWithABooking() {
        val guest = launch()
        assertEquals("Monday 14/12/2026", firstDate(guest))
        assertEquals("Christmas week: the studio closes at 18:00 on 24 December.", guest.findViewById<TextView>(R.id.news_bar).text)
        val barre = classRow(guest, 4)
        assertEquals("18:00", text(barre, R.id.time))
        assertEquals("Barre (All levels)", text(barre, R.id.title))
        assertEquals("Trainer: Sofia", text(barre, R.id.teacher))
        assertEquals("Muse Kreuzberg", text(barre, R.id.school))
        assertEquals("Places reserved: 0/10", text(barre, R.id.places))
        assertEquals("Log in", button(barre).text)
        assertEquals("Handstand workshop", text(classRow(guest, 8), R.id.title))
        // With a substitute, the teacher text is a Spanned: the regular trainer's name is struck
        // out and the substitute's name follows it.
        val substituted = classRow(guest, 6).findViewById<TextView>(R.id.teacher).text as Spanned
        assertEquals("Trainer: Lena Jonas", substituted.toString())
        val strike = substituted.getSpans(0, substituted.length, StrikethroughSpan::class.java).single()
        assertEquals("Lena", substituted.substring(substituted.getSpanStart(strike), substituted.getSpanEnd(strike)))
        // Class 1 is past and shows no reason text, yet its button is hidden like those of classes
        // 3 and 7.
        for ((id, reason) in mapOf(1 to "", 3 to "Too late to book", 7 to "Not running")) {
            val row = classRow(guest, id)
            assertEquals(reason, text(row, R.id.cant_book_reason))
            assertEquals(View.INVISIBLE, button(row).visibility)
        }

        val ben = launchAs("ben")
        assertEquals("Cancel", button(classRow(ben, 6)).text)
        assertEquals("Waiting list", button(classRow(ben, 5)).text)
        assertEquals("Book", button(classRow(ben, 4)).text)
        assertEquals(View.VISIBLE, button(classRow(ben, 4)).visibility)

        // A row that showed a reason, bound again to a bookable class, shows none.
        val bookable = list(ben).getChildAdapterPosition(classRow(ben, 4))
        val recycled = list(ben).getChildViewHolder(classRow(ben, 7)) as MyTimetableCellRecyclerViewAdapter.ViewHolder
        (list(ben).adapter as MyTimetableCellRecyclerViewAdapter).onBindViewHolder(recycled, bookable)
        assertEquals("", text(recycled.itemView, R.id.cant_book_reason))
        assertEquals("Book", button(recycled.itemView).text)
    }

    @Test
    fun weekButtonsChangeTheLabelAndTheDates() {
        val main = launch()
        val label = main.findViewById<TextView>(R.id.week_name)
        // Each step moves one week from the one before, two forward and then four back. For
        // example, the third step returns to "Next week", Monday 21/12/2026, and the last reaches
        // "2 weeks ago", Monday 30/11/2026.
        val steps = listOf(R.id.next_week to ("Next week" to "Monday 21/12/2026"),
                R.id.next_week to ("In 2 weeks" to "Monday 28/12/2026"),
                R.id.previous_week to ("Next week" to "Monday 21/12/2026"),
                R.id.previous_week to ("This week" to "Monday 14/12/2026"),
                R.id.previous_week to ("Last week" to "Monday 07/12/2026"),
                R.id.previous_week to ("2 weeks ago" to "Monday 30/11/2026"))
        for ((buttonId, expected) in steps) {
            main.findViewById<View>(buttonId).performClick()
            assertEquals(expected.first, label.text)
            // The label changes at once, but the dates change only when that week's request
            // answers.
            waitUntil { firstDate(main) == expected.second }
        }
    }

    @Test
    fun aRejectedTokenLogsOutAndReloads() {
        val main = launchAs("ben")
        // The token is swapped only in the app, so the next request carries one the server does
        // not know.
        TimetableModel.sharedInstance.setToken("no-longer-valid")
        main.findViewById<View>(R.id.next_week).performClick()
        // showedToast checks every toast shown, so a later toast cannot hide the session message.
        waitUntil { ShadowToast.showedToast(main.getString(R.string.session_expired)) }
        assertEquals("", TimetableModel.sharedInstance.token())
        waitUntil { firstDate(main) == "Monday 21/12/2026" }
        assertEquals("Log in", button(classRow(main, 4)).text)
    }
}
