package app.util

import android.widget.EditText

/** The text field a TaggedDelegate of kind 29 acts on. */
class EditTextHandler(@JvmField val editText: EditText)
