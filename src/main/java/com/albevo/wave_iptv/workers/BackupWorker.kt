package com.albevo.wave_iptv.workers

import android.content.Context
import androidx.work.WorkManager

/**
 * Automatic backup of the preferences page. The page keeps it switched off, so only the
 * cancelling path is reached from there; the backup work itself belongs to the backup work
 * (issue 20), which adds the periodic request for the enabled case.
 */
object BackupWorker {
    const val WORK_NAME = "auto_backup_work"

    fun scheduleAutoBackup(context: Context, enabled: Boolean, intervalHours: Long) {
        if (!enabled || intervalHours <= 0L) {
            WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
        }
    }
}
