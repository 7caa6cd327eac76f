package text

import java.text.Collator
import java.text.Normalizer
import java.util.Locale

/**
 * Folds text for search and sorting: accents are dropped (NFKD without combining marks), runs of
 * white space become one space. [normalize] gives lower case (search text, name sorts),
 * [sortKey] upper case (sort columns and the letter index, where "#" stays "#").
 */
object TextNormalizer {
    private val marks = Regex("\\p{Mn}+")
    private val spaces = Regex("\\s+")

    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKD).replace(marks, "").replace(spaces, " ")

    /** Lower-case folded text; "Beyoncé  Live" gives "beyonce live". Leading and trailing spaces stay. */
    fun normalize(s: String?): String = fold(s ?: "").lowercase(Locale.ROOT)

    /** Upper-case folded and trimmed text; "élan" gives "ELAN" and "é" groups with "E". */
    fun sortKey(s: String?): String = fold(s ?: "").trim().uppercase(Locale.ROOT)

    /** Orders letters and names as people read them: accents and case only break ties. */
    fun collator(): Collator = Collator.getInstance(Locale.ROOT).apply { strength = Collator.TERTIARY }
}
