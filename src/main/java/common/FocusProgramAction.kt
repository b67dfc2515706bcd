package common

/** A posted focus move onto a programme (androidx.activity.DispatchRunnable kind 24). */
fun interface FocusProgramAction {
    operator fun invoke()
}
