package app.customgroups

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** The label resource of a colour, as the palette dialogs name it. */
val ColorOption.nameRes: Int get() = labelRes

/** The colour as "#RRGGBB", null for "no colour". */
val ColorOption.colorHex: String? get() = hex

/** Rows of the palette dialog: a round swatch of the colour (none for "no colour") and its name. */
class ColorOptionAdapter(
    private val context: Context,
    private val activity: Activity,
    private val options: List<ColorOption>
) : BaseAdapter() {

    override fun getCount(): Int = options.size

    override fun getItem(position: Int): Any = options[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = (convertView ?: LayoutInflater.from(context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)) as TextView
        val option = options[position]
        view.text = activity.getString(option.labelRes)
        val size = (context.resources.displayMetrics.density * 20f).toInt()
        val swatch = GradientDrawable()
        swatch.shape = GradientDrawable.OVAL
        swatch.setSize(size, size)
        swatch.setColor(option.hex?.let { Color.parseColor(it) } ?: Color.TRANSPARENT)
        swatch.setStroke(2, Color.LTGRAY)
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(swatch, null, null, null)
        view.compoundDrawablePadding = size / 2
        return view
    }
}
