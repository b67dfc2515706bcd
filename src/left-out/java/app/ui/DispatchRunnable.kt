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
// --- moved by finisher: case 1 (nothing creates kind 1): app.ui.GridChannelAdapter exists nowhere; and the else case (every created kind has its own branch): a serial-executor hand-off through tasks.TaskHost, executors.SerialTaskExecutor and DaoOperation, which exist nowhere (it reads like a library's serial executor) ---
import tasks.TaskHost
import executors.SerialTaskExecutor
            1 -> {
                (target as GridChannelAdapter).notifyDataSetChanged()
            }
            else -> {
                // Handles every kind not matched above.
                val wrapper = target as TaskHost
                (wrapper.executor as SerialTaskExecutor).enqueue(DaoOperation(wrapper, 14))
            }
