package app.ui

/** A request from the guide to add or remove one channel from the favourites. */
data class FavoriteRequest(val channelId: Long)
