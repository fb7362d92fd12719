/*
 * Builds the contact screen entirely from `Constants.sharedInstance`. Five image buttons each open
 * a URI with an ACTION_VIEW intent and take the theme colour as background. A label shows the
 * address and phone, and the logo and first slideshow image come from company-named drawables. The
 * host context must implement `OnFragmentInteractionListener`, or attaching throws. `newInstance`
 * supplies an empty arguments bundle.
 */
package calletix.www.superfit_android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.AppCompatImageButton
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.JvmStatic

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [ContactFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */
class ContactFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
        }
    }

    /**
     * Binds a click on the button with this id to an ACTION_VIEW intent for `uri`. If no installed
     * app can handle that URI, `startActivity` throws ActivityNotFoundException.
     */
    private fun buttonLinkRespond(v : View, id: Int, uri: Uri) {
        v.findViewById<AppCompatImageButton>(id)
            .setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v: View = inflater.inflate(R.layout.fragment_contact, container, false)


        buttonLinkRespond(v, R.id.instaButton, Constants.sharedInstance.StudioInstagram)
        buttonLinkRespond(v, R.id.facebookButton, Constants.sharedInstance.StudioFacebook)
        buttonLinkRespond(v, R.id.webButton, Constants.sharedInstance.StudioWebsite)
        // The "tel:" scheme with ACTION_VIEW opens the dialer pre-filled rather than placing a
        // call. The "mailto:" scheme below opens a mail composer.
        buttonLinkRespond(v, R.id.phoneButton, Uri.parse("tel:" + Constants.sharedInstance.StudioPhone))
        buttonLinkRespond(v, R.id.emailButton, Uri.parse("mailto:" + Constants.sharedInstance.StudioEmail))

        // These ids must match the five buttons wired above, or a button stays uncoloured.
        val buttonIDs = arrayOf(R.id.instaButton, R.id.facebookButton, R.id.webButton, R.id.phoneButton, R.id.emailButton)
        for (id in buttonIDs)
        {
            v.findViewById<AppCompatImageButton>(id)
                .setBackgroundColor(Constants.sharedInstance.ThemeColor)
        }

        val addressLabel = v.findViewById<TextView>(R.id.address_label)
        // The two line breaks leave one blank line between the address and the phone number.
        addressLabel.text = Constants.sharedInstance.StudioAddress + "\n\n" + Constants.sharedInstance.StudioPhone

        val logoView = v.findViewById<ImageView>(R.id.logo)
        // If no "logo_<asset>" drawable exists, the resource id is 0 and the image is left empty.
        logoView.setImageResource(Constants.sharedInstance.getCompanyResource("logo_%s"))

        val slideShowView = v.findViewById<ImageView>(R.id.slideshow)
        // Only the "_00" frame is shown, so this gives a single static image, not a rotating
        // slideshow.
        slideShowView.setImageResource(Constants.sharedInstance.getCompanyResource("slideshow_%s_00"))

        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Attaching to a context that does not implement the listener fails fast with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the reference on detach keeps the fragment from holding its old host activity.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        @JvmStatic
        fun newInstance(): ContactFragment {
            val fragment = ContactFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
