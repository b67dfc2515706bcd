package resume

import android.content.Context

/**
 * Where a resumable EPG import stands: the programmes parsed and inserted so far (kept in
 * preferences so a later run can go on from there) and the time one run may take.
 */
class ResumeState(context: Context, private val budgetMillis: Long) {
    private val prefs = context.getSharedPreferences("UpdateWorkerState", Context.MODE_PRIVATE)

    fun parsedCount(): Int = prefs.getInt("epg_resume_parsed", 0)

    fun insertedCount(): Int = prefs.getInt("epg_resume_inserted", 0)

    fun hasTimeLeft(startTime: Long): Boolean = System.currentTimeMillis() - startTime < budgetMillis

    fun save(parsed: Int, inserted: Int) {
        prefs.edit().putInt("epg_resume_parsed", parsed).putInt("epg_resume_inserted", inserted).apply()
    }

    fun clear() {
        prefs.edit().remove("epg_resume_parsed").remove("epg_resume_inserted").apply()
    }
}
