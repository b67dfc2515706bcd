package com.albevo.wave_iptv.workers

/**
 * How one stage of the automatic update ended: done, done with nothing left to do for the whole
 * update, failed (to be retried), or a critical error.
 */
enum class UpdateStageOutcome {
    Completed,
    WholeUpdateCompleted,
    Failed,
    Error
}
