/*
 * Runnable that puts a prebuilt title string into the given TextView and a description into the
 * guide's detail TextView, which it finds through the fragment's view.
 */
package app.ui

import android.widget.TextView
import com.oscar.flix.R
import com.albevo.wave_iptv.EpgFragment

/**
 * Sets the program title and the detail description of the guide; every mode does the same.
 */
class EpgDetailUpdater(
    private val nomProgramme: TextView?,
    private val timeAndChainePrg: String,
    private val fragment: EpgFragment,
    private val description: CharSequence?,
    private val mode: Int
) : Runnable {

    override fun run() {
        // The detail view is looked up each time the task runs, not when it is built. A null title
        // view, a fragment without a view, or a layout missing the description view leaves that
        // text unchanged.
        when(mode) {
            0 -> {
                nomProgramme?.text = timeAndChainePrg
                fragment.view?.findViewById<TextView>(R.id.programguide_detail_description)?.text = description
            }
            1 -> {
                nomProgramme?.text = timeAndChainePrg
                fragment.view?.findViewById<TextView>(R.id.programguide_detail_description)?.text = description
            }
            else -> {
                nomProgramme?.text = timeAndChainePrg
                fragment.view?.findViewById<TextView>(R.id.programguide_detail_description)?.text = description
            }
        }
    }
}
