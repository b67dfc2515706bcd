package app.input

import android.view.View

/** A drop-down field whose look follows its state: open, focused, or idle. */
class DropdownController(@JvmField val field: View) {

    enum class State { IDLE, FOCUSED, OPEN }

    @JvmField var open = false

    fun computeState(): State = when {
        open -> State.OPEN
        field.hasFocus() -> State.FOCUSED
        else -> State.IDLE
    }

    fun applyState(state: State) {
        field.isSelected = state != State.IDLE
        field.isActivated = state == State.OPEN
    }
}
