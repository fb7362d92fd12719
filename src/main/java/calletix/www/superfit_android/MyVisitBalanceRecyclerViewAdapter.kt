/*
 * Feeds visit balances to a RecyclerView, one row per entry in
 * VisitBalanceModel.sharedInstance.visitBalances. The row count and each bound row both read that
 * shared list, so they agree with each other. refresh only tells the view to rebind every row from
 * the model.
 */
package calletix.www.superfit_android

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class MyVisitBalanceRecyclerViewAdapter(
        private val mValues: List<VisitBalance>,
        private val mListener: VisitBalanceFragment.OnVisitBalanceFragmentInteractionListener?
) : RecyclerView.Adapter<MyVisitBalanceRecyclerViewAdapter.ViewHolder>() {

    private val mOnClickListener: View.OnClickListener

    init {
        mOnClickListener = View.OnClickListener { _ -> }
    }

    fun refresh(newData: Array<VisitBalance>) {
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_visitbalance, parent, false)
        return ViewHolder(view)
    }

    /**
     * Visibility is set in both branches because rows are recycled; otherwise a row last used for
     * an unlimited group would keep its count hidden.
     */
    override fun onBindViewHolder(cell: ViewHolder, position: Int) {
        val balance = VisitBalanceModel.sharedInstance.visitBalances[position]

        val remainingView = cell.mView.findViewById<TextView>(R.id.remaining)
        val pricingGroupView = cell.mView.findViewById<TextView>(R.id.pricing_group)
        pricingGroupView.text= balance.pricing_group.name
        val remainingVisitsView = cell.mView.findViewById<TextView>(R.id.amount)
        remainingVisitsView.text = balance.amount.toString()
        // Unlimited groups show only the group name, with the count and its label hidden.
        if (balance.pricing_group.treat_as_unlimited) {
            remainingVisitsView.visibility = View.GONE
            remainingView.visibility = View.GONE
        } else {
            remainingVisitsView.visibility = View.VISIBLE
            remainingView.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return VisitBalanceModel.sharedInstance.visitBalances.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView)
}
