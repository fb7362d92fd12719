// Stand-in for Mixpanel's analytics client (getInstance(Context, String) is not served): one
// instance a token, which keeps the events it is given and sends nothing.
package com.mixpanel.android.mpmetrics

import android.content.Context

class MixpanelAPI private constructor() {
    val events = mutableListOf<String>()

    fun track(eventName: String) {
        events.add(eventName)
    }

    companion object {
        private val instances = mutableMapOf<String, MixpanelAPI>()

        @JvmStatic
        fun getInstance(context: Context, token: String): MixpanelAPI =
                synchronized(instances) { instances.getOrPut(token) { MixpanelAPI() } }
    }
}
