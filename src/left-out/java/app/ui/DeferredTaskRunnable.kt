// Library cases taken out of app/ui/DeferredTaskRunnable.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 484-497 (ProfileInstallerInitializer.installAfterDelay: the delayed writeInBackground lambda, private in the published profileinstaller) ---
            24 -> {
                val task = p as Context
                // From SDK 28 on, the handler comes from AsyncHandlers; older versions use a plain
                // main-looper Handler.
                var handler = if (android.os.Build.VERSION.SDK_INT >= 28) {
                    app.compat.AsyncHandlers.create(android.os.Looper.getMainLooper())
                } else {
                    android.os.Handler(android.os.Looper.getMainLooper())
                }
                // The jitter is in 0..999, so the start is delayed by between 5000 and 5999 ms.
                val jitter = Random().nextInt(maxOf(1000, 1))
                val startTask = com.google.firebase.functions.c_2(task, 2)
                handler.postDelayed(startTask, (jitter + 5000).toLong())
            }
// --- first commit, lines 253-264 (Room TransactionExecutor.execute's task: TransactionExecutor is internal in the published Room) ---
            13 -> {
                var commandRef = p as Runnable
                var that2 = obj as app.common.SerialExecutor
                // scheduleNext runs in finally, so the queue advances even when the command
                // throws.
                try {
                    commandRef.run()
                } finally {
                    that2.scheduleNext()
                }
            }

// --- first commit, lines 562-572 (WorkManager SerialExecutorImpl.Task.run: scheduleNext() is package-private in the published work-runtime) ---
            else -> {
                // This is the same pattern as task 13, but with the command in target and the
                // executor in payload.
                val commandRef = obj as Runnable
                var that2 = p as app.common.SerialExecutor
                try {
                    commandRef.run()
                } finally {
                    that2.scheduleNext()
                }
            }
