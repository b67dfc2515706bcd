package ta

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Consumer
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleParser
import androidx.media3.extractor.text.subrip.SubripParser
import app.listeners.TaggedDispatcher
import ra.ContentType
import ra.RepositoryRef
import subtitles.CuesHandler
import java.io.File

/**
 * Finds, downloads and prepares an OpenSubtitles subtitle for the player. Languages are tried in
 * order: the one chosen in the OpenSubtitles settings, then the player's list. The file is kept in
 * the cache and handed on as a SubRip side-loaded subtitle; a file without cues counts as none.
 */
object SubtitleConfigurator {
    @JvmStatic
    fun fetchConfiguration(
        context: Context,
        repository: RepositoryRef,
        tmdbId: String?,
        type: ContentType?,
        season: Int?,
        episode: Int?,
        mediaId: String?,
        languages: List<String>
    ): MediaItem.SubtitleConfiguration? {
        if (tmdbId.isNullOrEmpty()) return null
        val wanted = LinkedHashSet<String>()
        repository.settings.prefs.getString("open_subtitles_pref_lang", null)?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { wanted.add(it) }
        languages.forEach { wanted.add(it.lowercase()) }
        val files = repository.search(tmdbId, type, season, episode, wanted.toList())
        for (language in wanted) {
            for (file in files.filter { it.language.equals(language, ignoreCase = true) }) {
                val data = repository.download(file.fileId)
                if (!hasCues(data)) continue
                val dir = File(context.cacheDir, "subtitles").apply { mkdirs() }
                val target = File(dir, "${mediaId ?: tmdbId}_${file.fileId}_$language.srt")
                target.writeBytes(data)
                return MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(target))
                    .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                    .setLanguage(language)
                    .setLabel("OpenSubtitles ($language)")
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .build()
            }
        }
        return null
    }

    /** Parses the SubRip text and tells whether it holds at least one cue. */
    private fun hasCues(data: ByteArray): Boolean {
        val handler = CuesHandler()
        @Suppress("UNCHECKED_CAST")
        val consumer = TaggedDispatcher(handler, 11) as Consumer<CuesWithTiming>
        return try {
            SubripParser().parse(data, SubtitleParser.OutputOptions.allCues(), consumer)
            handler.cues.isNotEmpty()
        } catch (e: RuntimeException) {
            false
        }
    }
}
