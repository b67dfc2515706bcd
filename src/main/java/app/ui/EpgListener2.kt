package app.ui

/** A guide host that marks the channel now playing in its preview. */
interface EpgListener2
