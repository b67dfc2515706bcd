package ra

/** Kind of the item a subtitle is searched for: a film by its own TMDB id, an episode by its series'. */
enum class ContentType {
    MOVIE,
    EPISODE
}
