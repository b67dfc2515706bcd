package app.ui

/** The guide's result callbacks that TaggedDispatcher forwards to (apply_2, tag 25): plain lambdas. */
typealias EpgSourceFunction = (Any?) -> Any?

typealias EpgEventHandler = (Any?) -> Any?
