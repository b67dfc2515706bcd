/*
 * Handles the back button of the tutorial. It lowers the step index by one and has the activity's
 * updateTutorialStep redraw the label, flipper page, buttons and indicators from that index. The
 * index lives in an IntRef, so the change is visible to any code that shares the reference.
 */
package app.customgroups

import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.android.material.button.MaterialButton
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlin.jvm.internal.Ref

// ================================================================
// TUTORIAL LOGIC
// ================================================================

class PreviousIndicatorClickListener(val stepCount: Int, val stepLabel: TextView, val flipper: ViewFlipper, val previousButton: MaterialButton, val nextButton: MaterialButton, val activity: CustomGroupManagementActivity, val indicators: List<TextView>, val currentIndex: Ref.IntRef) : View.OnClickListener {
    override fun onClick(view: View) {

        // At index 0 a click does nothing, so this listener never takes the index below 0.
        if (currentIndex.element > 0) {
            currentIndex.element--
            CustomGroupManagementActivity.updateTutorialStep(stepCount, stepLabel, flipper, previousButton, nextButton, activity, indicators, currentIndex)
        }

    }
}
