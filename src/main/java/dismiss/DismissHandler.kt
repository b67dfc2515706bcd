package dismiss

/** Told that a view it owns was dismissed; [which] says how (TaggedDelegate.dismissView passes 0). */
interface DismissHandler {
    fun onDismiss(which: Int)
}
