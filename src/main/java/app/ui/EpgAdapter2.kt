package app.ui

/** Display mode of the live TV home: the programme guide or the grid of channels. */
enum class EpgAdapter2 { EPG, GRID }
