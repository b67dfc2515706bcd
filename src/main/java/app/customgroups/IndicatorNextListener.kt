/*
 * Advances a multi-step tutorial dialog by one step per click. On the final step it records in
 * SharedPreferences that the tutorial was seen and then dismisses the dialog.
 */
package app.customgroups

import android.content.SharedPreferences
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog as AppDialog
import com.google.android.material.button.MaterialButton
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlin.jvm.internal.Ref

internal class IndicatorNextListener(
    val currentIndex: Ref.IntRef,
    val count: Int,
    val activity: CustomGroupManagementActivity,
    val preferences: SharedPreferences,
    val prefKey: String,
    val dialog: AppDialog,
    val flipper: ViewFlipper,
    val label: TextView,
    val backButton: MaterialButton,
    val nextButton: MaterialButton,
    val indicators: List<*>
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Steps run from 0 to count - 1. With count 3, clicks on steps 0 and 1 advance, and a
        // click on step 2 finishes. currentIndex is a shared IntRef, so every holder of the same
        // ref sees the new step before updateTutorialStep redraws.
        if (currentIndex.element < count - 1) {
            currentIndex.element++
            CustomGroupManagementActivity.updateTutorialStep(
                count,
                label,
                flipper,
                backButton,
                nextButton,
                activity,
                indicators,
                currentIndex
            )
        } else {
            // Last step: remember that the tutorial was seen and close it.
            preferences.edit().putBoolean(prefKey, true).apply()
            dialog.dismiss()
        }
    }
}
