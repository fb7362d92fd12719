/*
 * Shows a week of timetable days in a list with sticky headers, a week navigation bar and a news
 * banner. Tapping an arrow changes the displayed week, which relabels the bar and asks the shared
 * TimetableModel to fetch that week. The fetch callback refreshes the adapter and the news banner
 * while the view exists. The fragment registers itself as the model's delegate, so a session
 * expiry clears login state and refetches.
 */
package calletix.www.superfit_android

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.jay.widget.StickyHeadersLinearLayoutManager

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [TimetableCellFragment.OnListFragmentInteractionListener] interface.
 */
class TimetableCellFragment : Fragment(), TimetableModelDelegate {
    /**
     * Read from the arguments in onCreate; only a value of 1 or less gets the sticky linear layout
     * manager.
     */
    private var columnCount = 1

    /**
     * Set in onAttach, cleared in onDetach, and handed to the adapter when the view is built.
     */
    private var listener: OnListFragmentInteractionListener? = null

    private var week: Int = 0 // Current displayed week (0 is this week, 1 is next week, -1 is last week, etc.)

    private var news: TextView? = null

    // Changing the week updates the week label and reloads the timetable
    private var week_: Int
        get() {
            return week
        }
        set(value) {
            // Needs a created view, so it is only reached from the arrow click handlers.
            val view = view!!
            val newWeekName = view.findViewById<TextView>(R.id.week_name)
            println("value: $value field: $week")
            when {
                value == 0 -> newWeekName.text = getString(R.string.this_week)
                value == 1 -> newWeekName.text = getString(R.string.next_week)
                value == -1 -> newWeekName.text = getString(R.string.last_week)
                // Example: -3 matches none of the earlier cases and shows the weeks_ago text with
                // 3.
                value < 0 -> {
                    newWeekName.text = getString(R.string.weeks_ago, -value)
                }
                value > 0 -> {
                    newWeekName.text = getString(R.string.weeks_ahead, value)
                }
            }
            // Stored before the reload so the fetch reads the new week through the getter.
            this.week = value

            // Reload timetable data
            reloadTimetable()
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }

        // The view may not exist yet, so the callback's view check skips the list update and only
        // the toast path can run.
        reloadTimetable()
    }

    /**
     * The wrapped drawable carries the tint, so callers must use the returned drawable, not the
     * one passed in.
     */
    fun setTint(d: Drawable, color: Int): Drawable {
        val wrappedDrawable = DrawableCompat.wrap(d)
        DrawableCompat.setTint(wrappedDrawable, color)
        return wrappedDrawable
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_timetablecell_list, container, false)
        val previousWeek = view.findViewById<ImageButton>(R.id.previous_week)
        previousWeek.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Goes through the week_ setter, so each tap also relabels the bar and refetches.
                week_ = week - 1
            }
        })
        val nextWeek = view.findViewById<ImageButton>(R.id.next_week)
        nextWeek.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                week_ = week + 1
            }
        })
        val navbar = view.findViewById<LinearLayoutCompat>(R.id.week_navbar)
        navbar.setBackgroundColor(Constants.sharedInstance.ThemeBarColor)

        val navbarTextColor = Constants.sharedInstance.ThemeBarTextColor
        val weekName = view.findViewById<AppCompatTextView>(R.id.week_name)
        weekName.setTextColor(navbarTextColor)
        // Both arrows are tinted with the bar text color so they match the week label on the
        // themed bar.
        val nextWeekImage = resources.getDrawable(R.drawable.ic_right_arrow_white)
        val nextWeekImageWrapped: Drawable = setTint(nextWeekImage, navbarTextColor)
        nextWeek.setImageDrawable(nextWeekImageWrapped)
        val previousWeekImage = resources.getDrawable(R.drawable.ic_left_arrow_white)
        val previousWeekImageWrapped: Drawable = setTint(previousWeekImage, navbarTextColor)
        previousWeek.setImageDrawable(previousWeekImageWrapped)

        news = view.findViewById<TextView>(R.id.news_bar)
        // Stays hidden until a fetch returns non-empty news.
        news!!.visibility = View.GONE

        // Set the adapter
        val list = view.findViewById<RecyclerView>(R.id.list)
        if (list is RecyclerView) {
            with(list) {
                if (columnCount <= 1) {

                    // Any other column count leaves the layout manager unassigned here.
                    layoutManager = StickyHeadersLinearLayoutManager<MyTimetableCellRecyclerViewAdapter>(context)
                }
                // Starts from the model's current timetable; later fetches replace it through
                // refresh.
                adapter = MyTimetableCellRecyclerViewAdapter(TimetableModel.sharedInstance.timetable.timetable, listener, context)
            }
        }
        val spinner = view?.findViewById<View?>(R.id.spinner)
        spinner?.visibility = View.GONE
        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            // A host without the listener fails at attach rather than later.
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: TimetableDay?)

        fun onNeedsRefresh()

        fun onLoadingStopped()

        fun onLoadingStarted()
    }

    /**
     * Empties the visit balances, shows the session-expired toast if an activity is attached, and
     * fetches the timetable again.
     */
    override fun onShouldLogOut() {
        TimetableModel.sharedInstance.setToken("")
        activity?.let { toast(it, getString(R.string.session_expired)) }
        VisitBalanceModel.sharedInstance.visitBalances = emptyArray()
        reloadTimetable()
    }

    fun reloadTimetable() {
        // Makes this fragment receive model callbacks such as onShouldLogOut.
        TimetableModel.sharedInstance.delegate = this
        val view = view
        // Looked up before the fetch so the callback hides the same spinner, or nothing if there
        // was no view.
        val spinner = view?.findViewById<View?>(R.id.spinner)
        spinner?.visibility = View.VISIBLE
        TimetableModel.sharedInstance.fetch(Constants.sharedInstance.CompanyID, week_, { success, message ->
            if (success) {
                // The view may be gone or not yet created when the response arrives.
                if (this.view != null) {
                    val timetable = TimetableModel.sharedInstance.timetable

                    val list = this.view!!.findViewById<RecyclerView>(R.id.list)
                    val recyclerViewAdapter = list.adapter
                    (recyclerViewAdapter as MyTimetableCellRecyclerViewAdapter).refresh(timetable.timetable)
                    // The banner shows only when news is both present and non-empty; otherwise it
                    // is hidden again.
                    if (timetable.news != null && timetable.news.isNotEmpty()) {
                        news!!.text = timetable.news
                        news!!.visibility = View.VISIBLE
                    } else {
                        news!!.visibility = View.GONE
                    }
                }
            } else {
                // Failures are shown through the main activity, so a toast appears even without
                // this fragment's view.
                toast(MainActivity.sharedInstance, message)
            }
            spinner?.visibility = View.GONE
        })
    }

    fun onLoadingStarted() {
        val spinner = view?.findViewById<View?>(R.id.spinner)
        spinner?.visibility = View.VISIBLE
    }

    fun onLoadingStopped() {
        val spinner = view?.findViewById<View?>(R.id.spinner)
        spinner?.visibility = View.GONE
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(): TimetableCellFragment =
                TimetableCellFragment().apply {
                    arguments = Bundle().apply {
                        // Stores the default column count of 1, so new instances get the sticky
                        // linear list.
                        putInt(ARG_COLUMN_COUNT, columnCount)
                    }
                }
    }
}
