// Library cases taken out of app/ui/DispatchRunnable.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 273-288 ---
            19 -> {
                (target as CarouselLayoutManager).o1()
            }
            20 -> {
                (target as DropdownController).setEndIconActive(true)
            }
            21 -> {
                val holder = target as DropdownHolder
                val showing = holder.autoCompleteTextView.isPopupShowing
                // The icon and the flag both follow whether the popup is showing right now.
                holder.setEndIconChecked(showing)
                holder.isDropdownShowing = showing
            }
            22 -> {
                (target as TextInputLayout).d.requestLayout()
            }
// --- first commit, lines 318-324 ---
                }
            }
            27 -> {
                val worker = target as CoroutineWorker
                // Acts only when worker.f.a holds a ResultValue.
                if (worker.f.a is ResultValue) {
                    worker.e.a(null)
