package model

/** Event sent to the screens when starting or stopping an update failed. */
data class UpdateFailure(val error: ErrorMessage)
