@file:JvmName("MainActivityKt")

package calletix.www.superfit_android

import android.content.Context
import android.widget.Toast

fun Context.toast(message: CharSequence) =
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

@JvmName("toastIn")
fun toast(context: Context, message: CharSequence) = context.toast(message)

/**
 * Holds the most recently created MainActivity; null until its onCreate runs.
 */
var mainInstance: MainActivity? = null
    get() = field
