package app.ui

/** A channel row of the live guide under the name the loaders give it. */
typealias Channel = SimpleChannel
