package util

import java.text.Normalizer
import java.util.Locale

/** Folder paths of the library browser: "Music/Album" form, folder keys and natural order. */
object PathUtils {

    /** Back slashes become "/", empty and "." segments go; " /Music//A/ " gives "Music/A", null gives "". */
    fun normalize(path: String?): String =
        (path ?: "").trim().replace('\\', '/')
            .split('/')
            .map { it.trim() }
            .filter { it.isNotEmpty() && it != "." }
            .joinToString("/")

    /** The folder key stored with each track: the path in NFC and lower case, so "Música" and "MÚSICA" meet. */
    fun toKey(path: String): String =
        Normalizer.normalize(path, Normalizer.Form.NFC).lowercase(Locale.ROOT)

    /**
     * Natural order, ignoring case: runs of digits compare by value, so "Disc 2" comes before
     * "Disc 10". Equal strings under that order fall back to plain comparison.
     */
    fun compare(a: String, b: String): Int {
        var i = 0
        var j = 0
        while (i < a.length && j < b.length) {
            val ca = a[i]
            val cb = b[j]
            if (ca.isDigit() && cb.isDigit()) {
                val endA = digitsEnd(a, i)
                val endB = digitsEnd(b, j)
                val numA = a.substring(i, endA).trimStart('0')
                val numB = b.substring(j, endB).trimStart('0')
                // A longer number without leading zeros is the larger one.
                if (numA.length != numB.length) return numA.length - numB.length
                val byDigits = numA.compareTo(numB)
                if (byDigits != 0) return byDigits
                i = endA
                j = endB
            } else {
                val byChar = ca.lowercaseChar().compareTo(cb.lowercaseChar())
                if (byChar != 0) return byChar
                i++
                j++
            }
        }
        val byRest = (a.length - i) - (b.length - j)
        return if (byRest != 0) byRest else a.compareTo(b)
    }

    private fun digitsEnd(s: String, start: Int): Int {
        var end = start
        while (end < s.length && s[end].isDigit()) end++
        return end
    }
}
