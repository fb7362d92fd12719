/*
 * Shows the login form and, when its button is tapped, posts the username and password as form
 * fields to the server's login path with Fuel, then reads the JSON answer in the callback. A
 * non-empty token is handed to TimetableModel's shared instance and the screen finishes. Otherwise
 * the server's error message is toasted, or a connection message when there is none.
 */
package calletix.www.superfit_android

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.responseJson

/**
 * Posts the member's username and password to the server and stores the token it answers with.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.login_button).setOnClickListener {
            val username = findViewById<EditText>(R.id.username).text.toString().trim()
            val password = findViewById<EditText>(R.id.password).text.toString()
            // The username is trimmed but the password is sent as typed, and either one empty
            // stops the request before it is made.
            if (username.isEmpty() || password.isEmpty()) {
                toast(getString(R.string.login_fields_empty))
            } else {
                logIn(username, password)
            }
        }
    }

    private fun logIn(username: String, password: String) {
        val url = Constants.Server + "/api/login/"
        url.httpPost(listOf("username" to username, "password" to password)).responseJson { _, _, result ->
            val (data, error) = result
            val json = data?.obj()
            // A missing answer, a missing token key or a null object all end as an empty token, so
            // only a non-empty one counts as a login.
            val token = json?.optString("token", "") ?: ""
            if (token.isNotEmpty()) {
                TimetableModel.sharedInstance.setToken(token)
                finish()
            } else if (json != null && json.has("error")) {
                toast(json.getString("error"))
            } else {
                toast("ERROR: Could not contact server. Please check your internet connection.\n$error")
            }
        }
    }
}
