// Library cases taken out of app/ui/BackgroundTask.kt: they call members that the published libraries do not have
// (obfuscated, private or synthetic ones) or libraries that are not on the class path.
// Kept verbatim, out of the build (see README, "Sources left out of the build").
// --- first commit, lines 6-9 ---
import androidx.work.impl.WorkDatabase
import androidx.work.impl.model.WorkSpec
import androidx.work.impl.model.WorkSpecDao
import androidx.work.impl.model.WorkTagDao
// --- first commit, lines 29-53 ---

    /**
     * Both modes share these fields, but each constructor fills them in a different layout, so
     * run() must read them back with the same mapping as the matching constructor.
     */
    constructor(
        workDatabase: WorkDatabase,
        oldWorkSpec: WorkSpec,
        newWorkSpec: WorkSpec,
        schedulers: List<*>,
        workSpecId: String,
        tags: Set<String>,
        isEnqueued: Boolean
    ) {
        // Mode 1 layout: origin is the old spec, variant the new spec, key the work spec id,
        // additional the tags, flag whether it is enqueued.
        mode = 1
        host = workDatabase
        origin = oldWorkSpec
        variant = newWorkSpec
        extra = schedulers
        key = workSpecId
        additional = tags
        flag = isEnqueued
    }
// --- first commit, lines 126-152 ---
            else -> {
                val workDatabase = host as WorkDatabase
                val oldWorkSpec = origin as WorkSpec
                val newWorkSpec = variant as WorkSpec
                val workSpecId = key
                @Suppress("UNCHECKED_CAST")
                val tags = additional as Set<String>
                val workSpecDao: WorkSpecDao = workDatabase.workSpecDao()
                val workTagDao: WorkTagDao = workDatabase.workTagDao()
                val oldState = oldWorkSpec.b
                val oldEnqueueTime = oldWorkSpec.n
                val bumpedCount = oldWorkSpec.t + 1
                val overrideTime = oldWorkSpec.u
                val overrideCount = oldWorkSpec.v
                // Copy of the new spec that keeps the old spec's run state
                val spec = WorkSpec.b(newWorkSpec, null, oldState, null, null, oldWorkSpec.k, oldEnqueueTime, oldWorkSpec.s, bumpedCount, overrideTime, overrideCount, 4447229)
                if (newWorkSpec.v == 1) {
                    spec.u = newWorkSpec.u
                    spec.v++
                }
                workSpecDao.b(spec)
                workTagDao.H(workSpecId)
                workTagDao.D(workSpecId, tags)
                // The steps below are skipped when the spec is already enqueued.
                if (!flag) {
                    workSpecDao.e(-1L, workSpecId)
                    workDatabase.y().a(workSpecId)
