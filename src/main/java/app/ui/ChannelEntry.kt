package app.ui

/** An entry of a channel list: a guide row ([SimpleChannel]) or a panel item. */
interface ChannelEntry
