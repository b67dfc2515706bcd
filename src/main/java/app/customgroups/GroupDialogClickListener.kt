/*
 * Runs a two-step create-group flow. The list constructor sets mode 0: on click it reads the
 * chosen group type through a shared IntRef index and opens a name-input dialog. That dialog's
 * Save button is a second instance built with the text constructor (mode 1), which carries the
 * type, groupId and extraId. On Save, the mode 1 instance checks the typed name, picks a random
 * color and launches GroupCreateCoroutine. Because target and extra change type with the mode,
 * onClick casts them differently in each branch.
 */
package app.customgroups

import android.content.DialogInterface
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.oscar.flix.R
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity
import kotlinx.coroutines.launch
import java.io.Serializable
import kotlin.jvm.internal.Ref
import kotlin.random.Random

class GroupDialogClickListener : DialogInterface.OnClickListener {
    /**
     * Set by the constructor used: 1 for the text-field form, 0 for the list form. onClick
     * branches on it.
     */
    val mode: Int
    /**
     * Holds a List of group types in mode 0 and the name TextInputEditText in mode 1.
     */
    val target: Any
    val activity: CustomGroupManagementActivity
    /**
     * Holds the IntRef with the selected index in mode 0 and the group type String in mode 1.
     */
    val extra: Serializable
    val groupId: Long
    val extraId: Long

    constructor(target: TextInputEditText, activity: CustomGroupManagementActivity, extra: String, groupId: Long, extraId: Long) {
        this.mode = 1
        this.target = target
        this.activity = activity
        this.extra = extra
        this.groupId = groupId
        this.extraId = extraId
    }

    constructor(target: List<*>, extra: Ref.IntRef, activity: CustomGroupManagementActivity, groupId: Long, extraId: Long) {
        this.mode = 0
        this.target = target
        this.extra = extra
        this.activity = activity
        this.groupId = groupId
        this.extraId = extraId
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (this.mode) {
            0 -> {
                val types = this.target as List<*>
                val selectedIndex = this.extra as Ref.IntRef
                val activity = this.activity
                // The index is read when the button is clicked, so the last value written to the
                // IntRef before that click decides the type.
                val selected = types[selectedIndex.element] as String
                val inflate = activity.layoutInflater.inflate(R.layout.dialog_custom_group_text_input, null)
                val textInputLayout = inflate.findViewById<TextInputLayout>(R.id.dialogInputLayout)
                val textInputEditText = inflate.findViewById<TextInputEditText>(R.id.dialogInputEditText)
                textInputLayout.setHint(activity.getString(R.string.custom_groups_dialog_name_hint))
                textInputLayout.setHintEnabled(true)
                textInputLayout.setHintAnimationEnabled(true)
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setTitle(R.string.custom_groups_button_create)
                // The Save listener receives the resolved type string, not the index, so later
                // changes to the IntRef no longer affect this dialog.
                val dialog = builder
                    .setView(inflate)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(
                        R.string.dialog_action_save,
                        GroupDialogClickListener(textInputEditText, activity, selected, this.groupId, this.extraId)
                    )
                    .create()
                // The window can be null before the dialog is shown; the ?. call then skips
                // setting the background.
                dialog.window?.setBackgroundDrawableResource(R.drawable.custom_group_dialog_background)
                activity.configureDialogInput(dialog, textInputEditText)
                // Flag 1 is passed along with the same edit text that configureDialogInput
                // received.
                dialog.setOnShowListener(DialogShowListener2(dialog, activity, textInputEditText, 1))
                dialog.show()
                return
            }
            else -> {
                val activity = this.activity
                val groupType = (this.extra as String)
                // A null text becomes "", and a name of only spaces such as "   " trims to "", so
                // both cases end at the required-name toast without creating anything.
                val inputText = (this.target as TextInputEditText).text?.toString()?.trim() ?: ""
                if (inputText.length == 0) {
                    Toast.makeText(activity, R.string.custom_groups_toast_name_required, Toast.LENGTH_SHORT).show()
                    return
                }
                // The color is a random entry of colorOptions, not a user choice; if that entry
                // has no hex, the fixed literal is used.
                val selectedColor = activity.colorOptions[Random.Default.nextInt(activity.colorOptions.size)].hex ?: "#FFB300"
                // Creation runs in the activity's lifecycleScope, so it is cancelled if the
                // activity's lifecycle is destroyed.
                activity.lifecycleScope.launch(
                    block = GroupCreateCoroutine(this.groupId, this.extraId, activity, groupType, inputText, selectedColor)
                )
                return
            }
        }
    }
}
