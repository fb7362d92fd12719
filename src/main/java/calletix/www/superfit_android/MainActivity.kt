/*
 * Hosts the main screen: a themed bottom navigation bar whose three items each swap a newly built
 * fragment into the R.id.fragment container, with the timetable shown first. onCreate publishes
 * the activity through mainInstance so other code can reach it via sharedInstance. It then styles
 * and resizes the bar, sends the user to LoginActivity when the stored token is empty, opens the
 * timetable and starts a visit balance fetch. Loading and refresh calls from fragments are passed
 * on only when the current fragment is a TimetableCellFragment.
 */
package calletix.www.superfit_android

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AppCompatActivity
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.jetbrains.anko.browse

fun Context.toast(message: CharSequence) =
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

/**
 * The extension above compiles to a static toast(Context, CharSequence) in the same class, so this
 * wrapper needs a different JVM name to avoid a signature clash.
 */
@JvmName("toastIn")
fun toast(context: Context, message: CharSequence) = context.toast(message)

var mainInstance: MainActivity? = null

class MainActivity : AppCompatActivity(), ContactFragment.OnFragmentInteractionListener, VisitBalanceFragment.OnVisitBalanceFragmentInteractionListener, TimetableCellFragment.OnListFragmentInteractionListener {
    override fun onVisitBalanceFragmentInteraction(item: VisitBalance) {
        TODO("not implemented")
    }

    companion object {
        /**
         * Throws NullPointerException if read before any MainActivity has run onCreate, since
         * mainInstance starts as null.
         */
        val sharedInstance: MainActivity get() {
            return mainInstance!!
        }
    }

    fun onDeveloperWebsiteClick(from: View) {
        browse("https://www.developer.example")
    }

    override fun onListFragmentInteraction(item: TimetableDay?) {
        TODO("not implemented")
    }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }

    /**
     * Forwarded only while the timetable fragment is shown; with the contact or balance fragment
     * displayed these calls are dropped.
     */
    override fun onLoadingStarted() {
        if (currentFragment is TimetableCellFragment) {
            (currentFragment as TimetableCellFragment).onLoadingStarted()
        }
    }
    override fun onLoadingStopped() {
        if (currentFragment is TimetableCellFragment) {
            (currentFragment as TimetableCellFragment).onLoadingStopped()
        }
    }

    override fun onNeedsRefresh() {
        if (currentFragment is TimetableCellFragment) {
            (currentFragment as TimetableCellFragment).reloadTimetable()
        }
    }

    var ft: FragmentTransaction? = null

    /**
     * Set by each open method before its transaction commits, so it names the fragment most
     * recently chosen for display.
     */
    var currentFragment: Fragment? = null

    /**
     * Returning true marks the tapped item as selected; an id outside the three known items falls
     * through to false and the selection stays as it was.
     */
    private val mOnNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener
            = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_timetable -> {
                this.openTimetable()
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_profile -> {
                this.openVisitBalance()
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_contact -> {
                this.openContact()
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    /**
     * Builds a new fragment on every call rather than reusing one, and the replace is not added to
     * the back stack, so switching tabs discards the previous fragment.
     */
    private fun openTimetable() {
        currentFragment = TimetableCellFragment.newInstance()
        ft = supportFragmentManager.beginTransaction()
        ft!!.replace(R.id.fragment, currentFragment!!)
        ft!!.commit()
    }

    private fun openContact() {
        currentFragment = ContactFragment.newInstance()
        ft = supportFragmentManager.beginTransaction()
        ft!!.replace(R.id.fragment, currentFragment!!)
        ft!!.commit()
    }

    private fun openVisitBalance() {
        currentFragment = VisitBalanceFragment.newInstance(1)
        ft = supportFragmentManager.beginTransaction()
        ft!!.replace(R.id.fragment, currentFragment!!)
        ft!!.commit()
    }

    /**
     * Returns true after launching LoginActivity when the token is empty, and false otherwise;
     * callers decide whether to carry on.
     */
    fun checkLoginNeeded(): Boolean {
        if (TimetableModel.sharedInstance.token().isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must run before anything reads sharedInstance; each new activity replaces the
        // previous reference.
        mainInstance = this

        MixpanelAPI.getInstance(this.applicationContext, Constants.sharedInstance.MixpanelToken)

        // ColorStateList uses the first state set that matches, so order matters: a pressed item
        // is white even when checked, a checked but unpressed item gets ThemeColor, and an
        // unselected item gets ThemeBarTextColor.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(android.R.attr.state_checked),
                intArrayOf(-android.R.attr.state_selected))

        val colors = intArrayOf(Color.WHITE,
                Constants.sharedInstance.ThemeColor,
                Constants.sharedInstance.ThemeBarTextColor)

        val navigationViewColorStateList = ColorStateList(states, colors)

        findViewById<BottomNavigationView>(R.id.navigation).setBackgroundColor(Constants.sharedInstance.ThemeBarColor)

        findViewById<BottomNavigationView>(R.id.navigation).setItemIconTintList(navigationViewColorStateList)
        findViewById<BottomNavigationView>(R.id.navigation).setItemTextColor(navigationViewColorStateList)

        // Make the icons larger on the bottom navigation bar

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.navigation)
        // Relies on the bar's first child being its menu view, with each item view holding an icon
        // whose id is R.id.icon.
        val menuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        for (i in 0 until menuView.childCount) {
            val imVwIcon = menuView.getChildAt(i).findViewById<View>(R.id.icon)
            val lytParam = imVwIcon.layoutParams
            val displayMetrics = this.resources.displayMetrics
            // applyDimension converts dp to pixels by display density, and toInt truncates: at
            // density 2.0, 62.4 dp becomes 124.8, giving a height of 124 px, and 49.4 dp gives a
            // width of 98 px.
            lytParam.height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 62.4F, displayMetrics).toInt()
            lytParam.width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49.4F, displayMetrics).toInt()
            imVwIcon.layoutParams = lytParam
        }

        // The return value is ignored, so the main UI is still built behind the login screen.
        checkLoginNeeded()

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Called directly rather than through the listener, so the timetable is shown on launch.
        openTimetable()

        // Starts loading visit balances into the shared model early; the callback ignores the
        // result.
        VisitBalanceModel.sharedInstance.fetch { _, _ -> }
    }
}
