package listeners

/** Receives the confirmed search of a search view, which also gives up focus (TaggedDelegate). */
interface ViewActionListener {
    fun onSearchConfirmed(query: String?)
}
