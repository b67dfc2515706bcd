package app.listeners

/** A success callback that TaggedDispatcher (tags 0-3) hands the task result to: a plain lambda. */
typealias SuccessHandler = (Any?) -> Any?
