package app.ui

/** Loading state of the live TV home's channel list. */
enum class LoadState { LOADING, READY, ERROR }
