/*
 * Checks MainActivity right after launch: the timetable fragment is shown, the bottom bar takes
 * the fetched theme colour, and the login screen is started for a guest. The contact tab is then
 * checked for the studio's address and pictures, and for each link button, whose tap must start an
 * ACTION_VIEW intent carrying that link.
 */
package calletix.www.superfit_android

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.support.design.widget.BottomNavigationView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : AppTest() {
    @Test
    fun opensTheTimetableInTheThemeColoursAndAsksForLogin() {
        val main = launch()
        assertTrue(main.currentFragment is TimetableCellFragment)
        val navigation = main.findViewById<BottomNavigationView>(R.id.navigation)
        assertEquals(Constants.sharedInstance.ThemeBarColor, (navigation.background as ColorDrawable).color)
        assertEquals(LoginActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun contactTabShowsTheStudioAndOpensItsLinks() {
        val main = launch()
        // Takes the login intent from the start, so every nextStarted below belongs to a link tap.
        nextStarted()
        selectTab(main, R.id.navigation_contact)
        val page = main.currentFragment!!.view!!
        assertEquals("Example Street 1, 10115 Berlin\n\n+49 30 1234567", page.findViewById<TextView>(R.id.address_label).text.toString())
        assertNotNull(page.findViewById<ImageView>(R.id.logo).drawable)
        assertNotNull(page.findViewById<ImageView>(R.id.slideshow).drawable)
        val links = mapOf(R.id.instaButton to "https://instagram.example/musestudio",
                R.id.facebookButton to "https://facebook.example/musestudio", R.id.webButton to "https://muse.example",
                R.id.phoneButton to "tel:+49 30 1234567", R.id.emailButton to "mailto:hello@muse.example")
        // Each tap's intent is taken in turn, so a button that starts nothing fails on the null
        // intent.
        for ((id, link) in links) {
            page.findViewById<View>(id).performClick()
            val intent = nextStarted()!!
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(link), intent.data)
        }
    }

    @Test
    fun developerLinkOpensTheDevelopersSite() {
        val main = launch()
        nextStarted()
        selectTab(main, R.id.navigation_contact)
        val page = main.currentFragment!!.view as ViewGroup
        // The developer link is found by its text among the page's direct children, so a link
        // nested deeper in the page would not be found.
        val link = (0 until page.childCount).map { page.getChildAt(it) }
                .first { it is TextView && it.text == main.getString(R.string.developer_website) }
        link.performClick()
        assertEquals(Uri.parse("https://www.developer.example"), nextStarted()!!.data)
    }
}
