package calletix.www.superfit_android

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    @Test
    fun aKnownMemberIsLoggedInAndTheScreenCloses() {
        launch()
        val login = logIn("anna", "anna-pass")
        waitUntil { login.isFinishing }
        assertEquals("c2f0a1d9anna", TimetableModel.sharedInstance.token())
    }

    @Test
    fun anEmptyFieldOrWrongCredentialsStoreNothing() {
        launch()
        val login = logIn("anna", "")
        // Refused on the screen itself, before any request.
        assertEquals(login.getString(R.string.login_fields_empty), ShadowToast.getTextOfLatestToast())

        // The same screen is reused, so this tap sends the request that the empty field held back.
        login.findViewById<EditText>(R.id.password).setText("wrong")
        login.findViewById<Button>(R.id.login_button).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Wrong username or password." }
        assertFalse(login.isFinishing)
        assertEquals("", TimetableModel.sharedInstance.token())
    }
}
