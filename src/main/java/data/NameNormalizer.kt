package data

import java.text.Normalizer
import java.util.Locale

/**
 * The loose form of a channel or group name, for matching names that differ only in case, accents,
 * spaces or punctuation: "TF1 HD" and "tf1.hd" both give "tf1hd".
 */
object NameNormalizer {
    private val marks = Regex("\\p{M}+")
    private val separators = Regex("[^\\p{L}\\p{N}]+")

    /** Null for a null name; an empty string when nothing but separators is left. */
    @JvmStatic
    fun simplify(name: String?): String? {
        if (name == null) {
            return null
        }
        val lower = name.lowercase(Locale.ROOT)
        val bare = marks.replace(Normalizer.normalize(lower, Normalizer.Form.NFD), "")
        return separators.replace(bare, "")
    }
}
