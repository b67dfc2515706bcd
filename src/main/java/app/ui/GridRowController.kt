package app.ui

/** The guide grid's row holder under the name its adapter gives it. */
typealias GridRowController = ProgramGuideRowViewHolder
