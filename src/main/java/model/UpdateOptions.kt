package model

/**
 * What an update imports, and whether favourites are kept.
 */
data class UpdateOptions(
    val includeFilms: Boolean = true,
    val includeSeries: Boolean = true,
    val includeChannels: Boolean = true,
    val includeEpg: Boolean = true,
    val keepFavorites: Boolean = true
)
