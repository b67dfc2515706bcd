package callback

/** Told when player or list controls have been shown (TaggedDelegate kinds 12 and the player). */
interface SimpleCallback {
    fun onControlsShown()
}
