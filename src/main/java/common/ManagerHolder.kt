package common

/** Holds the manager that androidx.activity.DispatchRunnable kind 19 refreshes when active. */
class ManagerHolder(@JvmField val manager: Any)
