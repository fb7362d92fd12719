/*
 * Tests the profile tab after a member has logged in and the app has started again. It lists the
 * visit balances and checks that a USC membership hides the count. It cycles the booking-mode
 * button and books a class under each mode to see which balance pays. Logging out must then clear
 * the token and the list. Going by the checks, anna has a USC membership and ben has none.
 */
package calletix.www.superfit_android

import android.app.AlertDialog
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ProfileTest : AppTest() {
    private fun balances(main: MainActivity): RecyclerView = main.findViewById(R.id.visitbalance_list)

    @Test
    fun balancesAreListedAndUscIsNoticed() {
        val main = launchAs("anna")
        selectTab(main, R.id.navigation_profile)
        // The list fills only when the tab's own balance fetch answers, so the count is waited for
        // rather than read at once.
        waitUntil { balances(main).adapter!!.itemCount == 2 }
        val card = row(balances(main), 0)
        assertEquals("10-visit card", text(card, R.id.pricing_group))
        assertEquals("5", text(card, R.id.amount))
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.amount).visibility)
        val usc = row(balances(main), 1)
        assertEquals("Urban Sports Club M", text(usc, R.id.pricing_group))
        assertEquals(View.GONE, usc.findViewById<View>(R.id.amount).visibility)
        assertEquals(View.GONE, usc.findViewById<View>(R.id.remaining).visibility)
        assertTrue(VisitBalanceModel.sharedInstance.hasUSC())

        // Leaving the tab before its balance fetch returns does not crash when the answer comes.
        selectTab(main, R.id.navigation_timetable)
        // The array is kept before the switches, so the wait below sees the fetch's answer by
        // identity once the model holds a new array.
        val before = VisitBalanceModel.sharedInstance.visitBalances
        // Only pending transactions are run and the main looper is not idled, so the profile
        // fragment is gone again while its fetch is still in flight.
        for (tab in listOf(R.id.navigation_profile, R.id.navigation_timetable)) {
            main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
            main.supportFragmentManager.executePendingTransactions()
        }
        waitUntil { VisitBalanceModel.sharedInstance.visitBalances !== before }
    }

    @Test
    fun bookingModeCyclesAndPicksWhatPays() {
        var main = launchAs("anna")
        val modes = listOf("Booking: Urban Sports Club only" to ("Your Urban Sports Club membership is used when it can pay for this class." to "Urban Sports Club M"),
                "Booking: studio packets only" to ("This class is paid with your studio card, not Urban Sports Club." to "10-visit card"))
        // Class 4 goes with the first mode and class 6 with the second. One press from automatic
        // gives USC only, and a second press gives studio packets only.
        for ((classId, mode) in listOf(4, 6).zip(modes)) {
            selectTab(main, R.id.navigation_profile)
            assertEquals(View.VISIBLE, main.findViewById<View>(R.id.usc_booking_view).visibility)
            main.findViewById<Button>(R.id.usc_booking_button).performClick()
            assertEquals(mode.first, main.findViewById<Button>(R.id.usc_booking_button).text)

            selectTab(main, R.id.navigation_timetable)
            classRow(main, classId).findViewById<Button>(R.id.book_button).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(mode.second.first, shadowOf(dialog).message)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The toast ends with the name of the balance that paid, which shows that the mode
            // chose it.
            waitUntil { ShadowToast.getTextOfLatestToast()?.endsWith("with " + mode.second.second) == true }
        }
        selectTab(main, R.id.navigation_profile)
        // A third press brings the cycle back to automatic.
        main.findViewById<Button>(R.id.usc_booking_button).performClick()
        assertEquals("Booking: automatic", main.findViewById<Button>(R.id.usc_booking_button).text)

        // Logging out and launching as ben checks that, for a member without USC, the mode row is
        // invisible rather than gone.
        main.findViewById<Button>(R.id.logout).performClick()
        main = launchAs("ben")
        selectTab(main, R.id.navigation_profile)
        assertFalse(VisitBalanceModel.sharedInstance.hasUSC())
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.usc_booking_view).visibility)
    }

    @Test
    fun loggingOutClearsTheTokenAndTheList() {
        val main = launchAs("anna")
        selectTab(main, R.id.navigation_profile)
        waitUntil { balances(main).adapter!!.itemCount == 2 }
        main.findViewById<Button>(R.id.logout).performClick()
        assertEquals("Logged out.", ShadowToast.getTextOfLatestToast())
        assertEquals("", TimetableModel.sharedInstance.token())
        assertEquals(0, balances(main).adapter!!.itemCount)
    }
}
