/*
 * Drives booking, cancelling and uncancelling from the timetable's book button as member ben, and
 * checks what a guest's tap on that button does. Each step taps the button in a class row found by
 * the class id, checks the dialog's message and confirms it. It then waits for the toast the
 * server's answer brings and for the button's new label.
 */
package calletix.www.superfit_android

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class BookingTest : AppTest() {
    /**
     * The row is found again on each call rather than kept, so the button returned belongs to the
     * row as it is bound now.
     */
    private fun button(main: MainActivity, classId: Int) = classRow(main, classId).findViewById<Button>(R.id.book_button)

    private fun confirm(message: String) {
        // Takes the most recent dialog, so it must be called right after the tap that opened the
        // dialog to be checked.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(message, shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun bookingAClassAndBeingRefused() {
        val main = launchAs("ben")
        button(main, 4).performClick()
        assertEquals("BookingClicked", MixpanelAPI.getInstance(main, "muse-analytics").events.last())
        confirm("Book this class with your studio card?")
        waitUntil { ShadowToast.getTextOfLatestToast() == "You booked Barre (All levels) on 2026-12-16 at 18:00 with 5-visit card" }
        waitUntil { button(main, 4).text == "Cancel" }

        // The server refuses class 5 as full, and the refusal reaches the member only as a toast.
        button(main, 5).performClick()
        confirm("Book this class with your studio card?")
        waitUntil { ShadowToast.getTextOfLatestToast() == "This class is full." }
    }

    @Test
    fun cancellingABooking() {
        val main = launchAs("ben")
        button(main, 6).performClick()
        // This first dialog is kept unanswered while a second tap opens another, so two cancels of
        // the same booking are pending at once.
        val firstTap = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        button(main, 6).performClick()
        confirm("Cancel this booking? Less than 12 hours before the class the visit is not given back.")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Your booking for Yoga (Beginners) on 2026-12-17 at 18:00 is canceled." }
        waitUntil { button(main, 6).text == "Book" }

        // The first tap's dialog cancels a booking that is gone: the refusal stops the spinner.
        firstTap.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "No such booking." }
        assertEquals(View.GONE, main.findViewById<View>(R.id.spinner).visibility)
    }

    @Test
    fun uncancellingALateCancel() {
        val main = launchAs("ben")
        button(main, 4).performClick()
        confirm("Book this class with your studio card?")
        waitUntil { button(main, 4).text == "Cancel" }
        // Class 4 is at 18:00 today, inside the late-cancel window, so cancelling it turns the
        // label to Uncancel rather than Book.
        button(main, 4).performClick()
        confirm("Cancel this booking? Less than 12 hours before the class the visit is not given back.")
        waitUntil { button(main, 4).text == "Uncancel" }

        // No dialog is confirmed here: the tap alone restores the booking, and its toast is the
        // same as the one a fresh booking gives.
        button(main, 4).performClick()
        waitUntil { button(main, 4).text == "Cancel" }
        assertEquals("You booked Barre (All levels) on 2026-12-16 at 18:00 with 5-visit card", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aGuestsLogInButtonOpensTheLoginScreen() {
        val main = launch()
        // Takes the login screen that the start opened, so the next started intent is the one this
        // tap causes.
        loginIntent()
        button(main, 4).performClick()
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }
}
