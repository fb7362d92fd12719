@file:JvmName("MainActivityKt")

package calletix.www.superfit_android

import android.content.Context
import android.widget.Toast

fun Context.toast(message: CharSequence) =
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

/**
 * Holds the most recently created MainActivity; null until its onCreate runs.
 */
var mainInstance: MainActivity? = null
    get() = field
