/*
 * Shows an about screen with two links that open web pages in a browser, the app's version name
 * and a stored ID. onViewCreated wires the links, looks up the two text views and sets up the
 * header through the host activity. It then calls displayVersionName, which needs those view
 * fields already assigned. Nothing is shown if the fragment has no activity.
 */
package com.cyvoza.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class AboutVLFragment : BaseFragment(R.layout.fragment_about_vl) {
    override val idTag = "AboutVLFragment"
    private var version: TextView? = null
    private var uid: TextView? = null

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(rootView, savedInstanceState)

        rootView.findViewById<View>(R.id.learnMoreVL)!!.setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse("http://www.company-one.example")
            )
            startActivity(browserIntent)
        }

        rootView.findViewById<View>(R.id.learnMoreVS)!!.setOnClickListener {
            val browserIntent = Intent(
                Intent.ACTION_VIEW, Uri.parse(
                    "http://www.company-two.example"
                )
            )
            startActivity(browserIntent)
        }

        version = rootView.findViewById(R.id.textVersion)
        uid = rootView.findViewById(R.id.textUID)
        // Throws if the layout has no header view. The header step is skipped when the host is not
        // a TLActivity.
        mainActivity?.setupHeader(rootView.findViewById<ViewGroup>(R.id.header)!!, false)

        displayVersionName()
    }

    private fun displayVersionName() {
        activity?.let {
            // If the package lookup fails, the version text is left empty.
            val versionName = try {
                val pInfo = it.packageManager?.getPackageInfo(it.packageName, 0)
                "${getString(R.string.version)} ${pInfo?.versionName}"
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                ""
            }

            version?.text = versionName

            val prefs = it.getSharedPreferences("parseuser", Context.MODE_PRIVATE)
            // A missing key is shown as "ID: null".
            val uidValue = prefs.getString("uid", null)
            uid?.text = "ID: $uidValue"
        }
    }

    companion object {
        const val TAG = "AboutVLFragment"
    }
}
