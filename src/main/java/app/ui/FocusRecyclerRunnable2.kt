package app.ui

/** The list position to focus once the list is laid out; DeferredTaskRunnable task 9 focuses it. */
class FocusRecyclerRunnable2(@JvmField val position: Int)
