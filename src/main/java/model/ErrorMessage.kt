package model

/** A message to show the user after a failure. */
data class ErrorMessage(val text: String)
