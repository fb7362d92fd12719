package calletix.www.superfit_android

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import kotlin.jvm.JvmStatic

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * [VisitBalanceFragment.OnVisitBalanceFragmentInteractionListener]
 * interface.
 */
class VisitBalanceFragment : Fragment() {

    // Columns in layout
    private var columnCount = 1
    private var listener: OnVisitBalanceFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set columns from arguments, if passed
        arguments?.let {
            // getInt yields 0 if the arguments lack the key.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_visitbalance_list, container, false)

        // Initialize RecyclerView and adapter
        val vbList = view.findViewById<RecyclerView>(R.id.visitbalance_list)
        vbList.layoutManager = LinearLayoutManager(context)
        // The adapter gets a snapshot copy of the current balances, so later changes to the model
        // reach the list only through refreshView().
        vbList.adapter = MyVisitBalanceRecyclerViewAdapter(VisitBalanceModel.sharedInstance.visitBalances.toList(), listener)

        // Setup logout button
        val logoutButton = view.findViewById<Button>(R.id.logout)
        logoutButton.setBackgroundColor(Constants.sharedInstance.ThemeColor)
        logoutButton.setOnClickListener {
            // Do logout
            TimetableModel.sharedInstance.setToken("")
            activity?.toast("Logged out.")

            // Clear visit balances and update the list
            VisitBalanceModel.sharedInstance.visitBalances = arrayOf()
            refreshView()
        }

        // Setup booking button
        val bookingButton = view.findViewById<Button>(R.id.usc_booking_button)
        bookingButton.setBackgroundColor(Constants.sharedInstance.ThemeColor)
        bookingButton.setOnClickListener {
            // Cycle the booking type in shared prefs
            val sharedPref = MainActivity.sharedInstance.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            // Cycles the stored value 0 → 1 → 2 → 0; a stored 2 becomes (2 + 1) % 3 = 0. apply()
            // writes in the background, but the in-memory prefs already hold the new value when
            // the button is updated.
            val bookingType = (sharedPref.getInt("bookingType", Constants.USCBookingDefault) + 1) % 3
            with(sharedPref.edit()) {
                putInt("bookingType", bookingType)
            }.apply()

            // Update button title
            updateBookingButton(view)
        }

        // Balances are fetched only when no login is needed; otherwise the list keeps whatever the
        // model already holds.
        if (!MainActivity.sharedInstance.checkLoginNeeded()) {
            // Fetch visit balances and update the list
            VisitBalanceModel.sharedInstance.fetch { success, message ->
                if (!success) {
                    MainActivity.sharedInstance.toast(message)
                }
                // The list is refreshed even when the fetch fails, unless this fragment has no
                // view by the time the callback arrives.
                refreshView()
            }
        }

        updateBookingButton(view)
        return view
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener, or attaching this fragment throws.
        if (context is OnVisitBalanceFragmentInteractionListener) {
            listener = context
        }
        else
        {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drop the host reference so a detached fragment does not keep the activity.
        listener = null
    }

    // Interface to communicate with the hosting activity
    interface OnVisitBalanceFragmentInteractionListener {
        fun onVisitBalanceFragmentInteraction(item: VisitBalance)
    }

    companion object {
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int): VisitBalanceFragment {
            val fragment = VisitBalanceFragment()
            val args = Bundle()
            args.putInt(ARG_COLUMN_COUNT, columnCount)
            fragment.arguments = args
            return fragment
        }
    }

    // Updates the visit balance view
    fun refreshView () {
        // Does nothing outside the time between onCreateView and the view's destruction.
        val view = getView() ?: return
        val vbList = view.findViewById<RecyclerView>(R.id.visitbalance_list)
        val adapter = vbList.adapter as MyVisitBalanceRecyclerViewAdapter
        adapter.refresh(VisitBalanceModel.sharedInstance.visitBalances)
    }

    // Updates the booking button title from the stored booking type
    fun updateBookingButton (view: View) {
        // UI Views
        val bookingView = view.findViewById<View>(R.id.usc_booking_view)
        val bookingButton = view.findViewById<Button>(R.id.usc_booking_button)

        // Hide the booking view without a USC membership
        if (!VisitBalanceModel.sharedInstance.hasUSC()) {
            // INVISIBLE keeps the view's layout space, unlike GONE.
            bookingView.visibility = View.INVISIBLE
            return
        }

        // Show the booking view to USC members, with the text for the stored type
        bookingView.visibility = View.VISIBLE
        val bookingType = MainActivity.sharedInstance.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("bookingType", Constants.USCBookingDefault)
        // Any stored value other than the two USC constants shows the automatic text.
        var text = this.getString(R.string.booking_automatic)
        if (bookingType == Constants.USCBookingUSCOnly)
            text = this.getString(R.string.booking_usc_only)
        else if (bookingType == Constants.USCBookingStudioOnly)
            text = this.getString(R.string.studio_packets_only)

        // Set button text
        bookingButton.text = text
    }
}
