/*
 * Each backup runs as a WorkManager Worker that records when the last one succeeded.
 * scheduleAutoBackup either cancels the single unique periodic job or replaces it.
 */
package com.albevo.wave_iptv.workers

import android.content.Context
import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.backup.BackupFile
import app.util.AppUtils
import java.util.concurrent.TimeUnit

/**
 * Automatic backup: writes a backup file (app.backup.BackupFile) every intervalHours. The
 * preferences page keeps it switched off, so only the cancelling path is reached from there.
 */
class BackupWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            // The selection is read on every run, so a changed selection applies from the next
            // backup.
            BackupFile.write(applicationContext, AppUtils.loadBackupSelection(applicationContext))
            // The timestamp, in epoch milliseconds, is written only after the backup file was
            // written without throwing.
            applicationContext.getSharedPreferences("IPTVPrefs", Context.MODE_PRIVATE).edit()
                .putLong("backup_last_at", System.currentTimeMillis())
                .apply()
            Result.success()
        } catch (e: Exception) {
            Log.w("BackupWorker", "Automatic backup failed", e)
            // Any exception asks WorkManager to run the job again later instead of marking it
            // failed.
            Result.retry()
        }
    }

    companion object {
        const val WORK_NAME = "auto_backup_work"

        @JvmStatic
        fun scheduleAutoBackup(context: Context, enabled: Boolean, intervalHours: Long) {
            val workManager = WorkManager.getInstance(context.applicationContext)
            // Disabled, or an interval of zero or less (for example 0 hours), cancels the job
            // instead of scheduling it.
            if (!enabled || intervalHours <= 0L) {
                workManager.cancelUniqueWork(WORK_NAME)
                return
            }
            val request = PeriodicWorkRequestBuilder<BackupWorker>(intervalHours, TimeUnit.HOURS).build()
            // UPDATE keeps the one existing job under WORK_NAME and changes its interval, rather
            // than adding a second job.
            workManager.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
