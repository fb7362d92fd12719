// Stand-in for com.jay.widget's sticky headers (not served): the adapter's side of the contract.
package com.jay.widget

import android.view.View

interface StickyHeaders {
    fun isStickyHeader(position: Int): Boolean

    /** Called on a header's view when it becomes pinned and when it stops being pinned. */
    interface ViewSetup {
        fun setupStickyHeaderView(stickyHeader: View)
        fun teardownStickyHeaderView(stickyHeader: View)
    }
}
