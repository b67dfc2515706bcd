package app.ui

/** What the favourites panel's rows call back: the panel's manager ([FavoritesPanelManager]). */
interface FavoritesAdapterCallback
