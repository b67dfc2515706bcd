package common

import android.widget.TextView

/** Starts a title's marquee once posted: selecting the TextView lets it scroll. */
class MarqueeTrigger(@JvmField val titleView: TextView)
