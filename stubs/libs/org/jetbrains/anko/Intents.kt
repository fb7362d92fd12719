// Stand-in for the Anko library (not served): only the two helpers the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the url with ACTION_VIEW; false when nothing can show it. */
fun Context.browse(url: String): Boolean {
    return try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        true
    } catch (e: android.content.ActivityNotFoundException) {
        false
    }
}

/** Starts the activity T with an empty intent. */
inline fun <reified T : Activity> Context.startActivity() {
    startActivity(Intent(this, T::class.java))
}
