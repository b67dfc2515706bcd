// Library cases taken out of androidx/activity/o_2.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 84-119 ---
            0 -> {
                val registry = target as p_2
                val result = payload as MultiDispatcher
                // position is the lookup index into a. An index with no entry ends the task
                // without delivering anything.
                val key = registry.a[position]

                if (key == null) return

                val entry = registry.e[key]
                var callback: ActivityResultCallback<*>? = null

                if (entry != null) {
                    callback = entry.a
                }

                // result.target must be a Map; any other type throws here, before a callback is
                // chosen.
                val paramsMap = result.target as Map<*, *>

                // With no callback, the Map is stored under the key in f_3 instead of being
                // delivered.
                if (callback == null) {
                    registry.g.remove(key)
                    registry.f_3[key] = paramsMap
                } else {
                    val typedCallback = callback as ActivityResultCallback<Any?>
                    val consumed = registry.d.remove(key)
                    // The callback fires only when remove() reports that the key was present. A
                    // second task for the same key delivers nothing.
                    if (consumed) {
                        typedCallback.onActivityResult(paramsMap)
                    }
                }
            }

// --- first commit, lines 133-148 ---
                )
            }

            2 -> {
                val listeners = target as CopyOnWriteArraySet<*>?
                val eventFlag = position
                val event = payload as ListenerSet.Event<*>?

                ListenerSet.a(listeners, eventFlag, event)
            }

            3 -> {
                DrmSessionEventListener.EventDispatcher.c(
                    target as DrmSessionEventListener.EventDispatcher?,
                    payload as DrmSessionEventListener?,
                    position,
