package app.ui

/** A row of the guide's channel column. */
interface ChannelListItem : ChannelEntry
