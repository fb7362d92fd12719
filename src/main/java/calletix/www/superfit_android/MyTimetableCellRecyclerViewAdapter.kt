/*
 * Shows a timetable as one flat RecyclerView list. Each TimetableDay becomes a sticky header row
 * followed by one row per class. getItemForPosition and getItemCount walk mDays in the same order
 * to map list positions to a day and an optional class. onBindViewHolder fills each class row and
 * stores its DayAndClass on the book button. bookListener reads that tag to book, uncancel or
 * cancel through TimetableModel, then reports loading and refresh needs to mListener.
 */
package calletix.www.superfit_android

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.jay.widget.StickyHeaders
import com.mixpanel.android.mpmetrics.MixpanelAPI

import java.text.SimpleDateFormat

/**
 * mListener may be null, and every callback through it is skipped silently in that case; context
 * is used for dialogs, resources and shared preferences.
 */
class MyTimetableCellRecyclerViewAdapter(
        private var mDays: Array<TimetableDay>,
        val mListener: TimetableCellFragment.OnListFragmentInteractionListener?,
        val context: Context
) : RecyclerView.Adapter<MyTimetableCellRecyclerViewAdapter.ViewHolder>(), StickyHeaders, StickyHeaders.ViewSetup {

    /**
     * Any value other than the default view type 0, which super.getItemViewType returns for class
     * rows, is enough to tell header rows apart.
     */
    private val HEADER_ITEM = 123

    private val mOnClickListener: View.OnClickListener

    init {
        // Expects a TimetableDay as the clicked view's tag and forwards it unchanged to the
        // listener.
        mOnClickListener = View.OnClickListener { v ->
            val item = v.getTag() as TimetableDay
            mListener?.onListFragmentInteraction(item)
        }
    }

    /**
     * The click is tracked before the login check, so taps by logged-out users are counted too. A
     * tap that needs login stops here without booking.
     */
    private val bookListener = View.OnClickListener { v ->
            MixpanelAPI.getInstance(context, Constants.sharedInstance.MixpanelToken).track("BookingClicked");

            if (MainActivity.sharedInstance.checkLoginNeeded()) {
                return@OnClickListener
            }

            val dac = v.tag as DayAndClass
            // Only class rows get this listener, so class_and_status is set. A missing class_day
            // or id throws here.
            val classID = dac.class_and_status!!.class_day!!.id!!
            val userBooking : Booking? = dac.class_and_status.user_booking
            if (userBooking == null) {
                // Picks the booking mode sent to the server and the text key for the dialog.
                // USCOnly gives "unlimited-only" with the default warning. StudioOnly gives
                // "limited-only" with the studio warning. Otherwise the mode stays "automatic",
                // and a user without USC sees "bookingConfirmation".
                val bookingType = VisitBalanceModel.sharedInstance.bookingType
                var uscUse = "automatic"
                var uscTitle = "uscBookingWarning"
                if (bookingType == Constants.USCBookingUSCOnly) {
                    uscUse = "unlimited-only"
                } else if (bookingType == Constants.USCBookingStudioOnly) {
                    uscUse = "limited-only"
                    uscTitle = "uscBookingWithStudioWarning"
                } else if (!VisitBalanceModel.sharedInstance.hasUSC()) {
                    uscTitle = "bookingConfirmation"
                }

                // Loading starts before the request and always stops in the callback; an empty
                // server message shows no toast.
                val yesListener = DialogInterface.OnClickListener { _, _ ->
                    mListener?.onLoadingStarted()
                    TimetableModel.sharedInstance.bookClass(dac.day.date!!, classID, uscUse) { needsRefresh, dbDesc ->
                        if (dbDesc.length > 0) {
                            toast(MainActivity.sharedInstance, dbDesc)
                        }
                        if (needsRefresh) mListener?.onNeedsRefresh()
                        mListener?.onLoadingStopped()
                    }
                }
                AlertDialog.Builder(context)
                        .setTitle("Book Class?")
                        .setMessage(Constants.sharedInstance.text[uscTitle].getAsString())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, yesListener)
                        .setNegativeButton(android.R.string.no, null).show()

            } else if (Constants.sharedInstance.CanStudentsUncancel && userBooking.canceled_late) {
                // Undoing a late cancel skips the dialog and loading callbacks, sends an empty
                // mode, and always toasts and refreshes whatever needsRefresh says.
                val theDate = dac.day.date!!
                TimetableModel.sharedInstance.bookClass(theDate, classID, "") { _, dbDesc ->
                    toast(MainActivity.sharedInstance, dbDesc)
                    mListener?.onNeedsRefresh()
                }
            } else {
                // Any other existing booking is cancelled after a confirmation dialog, using the
                // booking's id.
                AlertDialog.Builder(context)
                        .setTitle(android.R.string.cancel)
                        .setMessage(Constants.sharedInstance.text["cancelationConfirmation"].getAsString())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { _, _ ->
                            mListener?.onLoadingStarted()
                            TimetableModel.sharedInstance.cancelBooking(userBooking.id) { needsRefresh, dbDesc ->
                                toast(MainActivity.sharedInstance, dbDesc)
                                if (needsRefresh) mListener?.onNeedsRefresh()
                                mListener?.onLoadingStopped()
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show()
            }
        }


    /**
     * Replaces the whole array and rebinds every row, so positions are recomputed from the new
     * days.
     */
    fun refresh(newData : Array<TimetableDay>) {
        mDays=newData
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // A position past the last row gives null here, and the !! throws.
        val dac : DayAndClass = getItemForPosition(position)!!
        return if (dac.class_and_status == null) {
            HEADER_ITEM
        } else {
            super.getItemViewType(position);
        }
    }

    /**
     * Uses the same null test as getItemViewType, so exactly the header rows stick.
     */
    override fun isStickyHeader(position: Int): Boolean {
        val dac = getItemForPosition(position)!!
        return dac.class_and_status == null
    }


    override fun setupStickyHeaderView(stickyHeader: View) {
        // Lifts the stuck header above the scrolling rows; teardown sets it back to 0 so the view
        // sits flat when it returns to the list.
        ViewCompat.setElevation(stickyHeader, 10f);
    }

    override fun teardownStickyHeaderView(stickyHeader: View) {
        ViewCompat.setElevation(stickyHeader, 0f);
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Both layouts use the same ViewHolder type; the bind code finds views by id in whichever
        // layout was inflated.
        if (viewType == HEADER_ITEM) {
            val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_timetablecell_header, parent, false);
            return ViewHolder(view);
        } else {
            val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_timetablecell, parent, false);
            return ViewHolder(view);
        }
    }

    /**
     * A null class_and_status marks a header row for that day.
     */
    data class DayAndClass(val day: TimetableDay, val class_and_status : ClassAndStatus?)

    // Each day takes one position for its header, followed by one position per class.
    fun getItemForPosition(position: Int) : DayAndClass? {
        /**
         * Example with day A holding two classes and day B one: 0 is A's header, 1 and 2 are A's
         * classes, 3 is B's header and 4 is B's class. Position 5 returns null. Each call scans
         * from the start, and a day with null classes throws.
         */
        var currentCount = 0
        for (day in mDays) {
            if (currentCount==position) {
                return DayAndClass(day, null);
            } else {
                currentCount++
                for (cas in day.classes_and_status!!) {
                    if (currentCount==position) {
                        return DayAndClass(day, cas);
                    } else {
                        currentCount++
                    }
                }
            }
        }
        return null
    }

    /**
     * Class rows get text and a button state. Header rows only get the formatted date.
     */
    override fun onBindViewHolder(cell: ViewHolder, position: Int) {

        val dac = getItemForPosition(position)!!
        if (dac.class_and_status!=null) {
            val cas = dac.class_and_status;
            val class_day = cas.class_day!!
            val school_map = Constants.sharedInstance.Schools
            val school = class_day.school


            // The school is looked up in the Schools map by its string form.
            val schoolJson = school_map[school.toString()].getAsJsonObject()
            val time = class_day.time.toString()
            cell.itemView.findViewById<TextView>(R.id.time).setText(time)
            val titleView : TextView = cell.itemView.findViewById<TextView>(R.id.title)

            val button = cell.itemView.findViewById<Button>(R.id.book_button)
            // Only for the "pd4u" asset name, the background is swapped before the tint below, so
            // the tint lands on the new drawable.
            if (Constants.sharedInstance.CompanyAssetName =="pd4u") {
                button.setBackground(context.getResources().getDrawable(R.drawable.ic_timetable_rounded_button_bg));
            }
            // The theme tint is applied again on every bind because a recycled row may still carry
            // the grey cancel tint.
            button.getBackground().setColorFilter(Constants.sharedInstance.ThemeColor, PorterDuff.Mode.MULTIPLY)
            // bookListener reads this tag to learn which day and class was tapped.
            button.setTag(dac)
            button.setOnClickListener(bookListener)
            // Views are recycled and setReasonText hides the button and sets a reason, so every
            // class row shows the button and clears the reason again before deciding.
            button.setVisibility(View.VISIBLE)
            cell.itemView.findViewById<TextView>(R.id.cant_book_reason).setText("")

            // A workshop uses its comment as the title; other classes read like "Yoga (Beginner)".
            if(class_day.is_workshop==true) {
                val title = class_day.comment
                titleView.setText(title)
            }else {
                val title = class_day.classtype + " (" + class_day.difficulty + ")"
                titleView.setText(title)
            }
            val comment : TextView = cell.itemView.findViewById<TextView>(R.id.comment)
            val trainer : TextView = cell.itemView.findViewById<TextView>(R.id.teacher)
            val schoolText : TextView = cell.itemView.findViewById<TextView>(R.id.school)

            comment.setText(class_day.comment)

            // The JSON string form keeps its quotes, so they are stripped; a name stored as "Main"
            // shows as Main.
            schoolText.setText(schoolJson.get("name").toString().replace("\"", ""))

            // With availability on, the places count and the trainer line are filled in. With it
            // off, places is cleared and a workshop's comment is blanked, since it already serves
            // as the title.
            if (Constants.sharedInstance.TimetableShowAvailability) {
                val reservedFormat = context.getString(R.string.places_reserved);
                // remaining_text is put into the places_reserved format resource.
                val reservedTxt = String.format(reservedFormat, cas.remaining_text.toString())

                cell.itemView.findViewById<TextView>(R.id.places).setText(reservedTxt)
                val teacherName = class_day.teacher.toString();
                val trainerText = context.getString(R.string.trainer) + ": ";
                val subText = cas.substitute;

                if (subText == null) {
                    trainer.setText(trainerText + teacherName)
                } else {
                    // Strike through the regular teacher and show the substitute after it
                    val txt = trainerText + teacherName + " " + subText;
                    val text = SpannableStringBuilder(txt);
                    // The span covers only the teacher name, from trainerText.length up to
                    // the start of the following space. With "Trainer: " (9 chars) and "Ann",
                    // characters 9 to 12 are struck and the substitute stays plain.
                    text.setSpan(
                            StrikethroughSpan(),
                            trainerText.length,
                            trainerText.length + teacherName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    trainer.setText(text)
                }
            } else {
                cell.itemView.findViewById<TextView>(R.id.places).setText("")
                comment.setText(if (class_day.is_workshop==true) "" else class_day.comment)
            }

            val prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
            // A missing token defaults to "", which counts as logged out below and shows a log-in
            // label.
            val token : String? = prefs.getString("token", "")


            val userBooking : Booking? = cas.user_booking
            // Checks run in order. Cancelled, past and deadline rows hide the button, and past
            // rows show no reason. Next comes the login state, then the user's booking. An earlier
            // match wins.
            if (cas.canceled==true) {
                setReasonText(cell, context.getString(R.string.not_running))
            } else if (cas.user_status_code == "PAST") {
                setReasonText(cell, "")
            } else if (cas.user_status_code == "DEADLINE") {
                setReasonText(cell, context.getString(R.string.book_late))
            } else if (token!=null && token.length==0) {
                button.setText(context.getString(R.string.log_in))
            } else if (userBooking==null) {
                // Without a booking, a WAITLIST status offers the waiting list instead of a normal
                // booking.
                if (cas.user_status_code=="WAITLIST") {
                    button.setText(context.getString(R.string.waiting_list))
                } else {
                    button.setText(context.getString(R.string.book))
                }
            } else {
                // A late-cancelled booking offers uncancel only if the setting allows it;
                // otherwise the button is hidden with a reason.
                if (userBooking.canceled_late) {
                    if (Constants.sharedInstance.CanStudentsUncancel) {
                        button.setText(context.getString(R.string.uncancel))
                        button.getBackground().setColorFilter(Constants.sharedInstance.ThemeColor, PorterDuff.Mode.MULTIPLY)
                    } else {
                        setReasonText(cell, "You canceled late")
                    }
                } else {
                    button.setText(context.getString(R.string.cancel))
                    // An active booking shows cancel with a grey tint in place of the theme color.
                    button.getBackground().setColorFilter(Color.parseColor("#888888"), PorterDuff.Mode.MULTIPLY);
                }
            }
        } else {
            // Parses the day's date and shows the weekday name with day/month/year, using the
            // device's default locale.
            val date = SimpleDateFormat("yyyy-MM-dd").parse(dac.day.date)
            val dateStr = SimpleDateFormat("EEEE dd/MM/yyyy").format(date)
            cell.itemView.findViewById<TextView>(R.id.date).setText(dateStr)
        }
    }

    private fun setReasonText(cell: ViewHolder, textToSet : String) {
        cell.itemView.findViewById<TextView>(R.id.cant_book_reason).setText(textToSet)
        // INVISIBLE, unlike GONE, keeps the button's space, so the row layout does not shift.
        cell.itemView.findViewById<Button>(R.id.book_button).setVisibility(View.INVISIBLE)
    }

    override fun getItemCount(): Int {
        // Counts one header per day plus every class, the same rows getItemForPosition walks. Two
        // days with two and one classes give 5.
        val dayCount = mDays.size
        val allClassAndDays = ArrayList<ClassAndStatus>()
        mDays.forEach { day ->
            allClassAndDays.addAll(day.classes_and_status!!.asList())
        }
        return dayCount+allClassAndDays.size
    }

    /**
     * Holds only the root view; each bind looks up child views by id again.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)
}
