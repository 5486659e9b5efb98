/*
 * Declares the fragment navigation and header setup calls a host activity must provide.
 */
package com.cyvoza.app

import android.view.ViewGroup

interface TLActivity {
    fun replaceExistingFragment(fragment: BaseFragment)
    fun replaceFragment(fragment: BaseFragment)
    fun addFragment(fragment: BaseFragment)
    fun setupHeader(header: ViewGroup, showSearch: Boolean)
}
