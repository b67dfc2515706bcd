package app.ui

/** Row of a settings choice dialog (time zone, stream format, buffer preset): the option row holder. */
typealias TimezoneOptionHolder = app.util.ItemViewHolder
