package subtitles

import androidx.media3.extractor.text.CuesWithTiming

/** Collects the cues a subtitle parser hands on (through app.listeners.TaggedDispatcher tag 11). */
class CuesHandler {
    val cues = ArrayList<CuesWithTiming>()

    fun handleCues(result: CuesWithTiming) {
        cues.add(result)
    }
}
