package listeners

/** Receives the text a user submits in a search field (TaggedDelegate: custom-group search). */
interface TextQueryListener {
    fun onQuerySubmitted(query: String?)
}
