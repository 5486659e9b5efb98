/*
 * Base fragment that inflates the given layout and keeps its host as a TLActivity after attach, or
 * null for any other host.
 */
package com.cyvoza.app

import android.content.Context
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.google.android.gms.analytics.Tracker

abstract class BaseFragment(@LayoutRes layoutRes: Int) : Fragment(layoutRes) {
    @JvmField
    protected var mainActivity: TLActivity? = null

    abstract val idTag: String

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as? TLActivity
    }

    /**
     * Valid only while attached to an activity whose application is this app's Application class.
     */
    fun getTracker(): Tracker = (activity?.application as Application).defaultTracker
}
