package mediaserver

import org.json.JSONObject
import kotlin.math.floor

/** URL and JSON helpers of the media-server clients. */
object LibraryReconciler {
    private const val UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

    /** "a=1&b=x%20y", each name and value percent-encoded; empty for no pairs. */
    fun queryString(pairs: List<Pair<String, String>>): String =
        pairs.joinToString("&") { (name, value) -> encodeSegment(name) + "=" + encodeSegment(value) }

    /** Percent-encodes a path, keeping its slashes and any escapes already in it. */
    fun encodePath(path: String): String = encode(path, "$UNRESERVED/%!$&'()*+,;=:@")

    /** Percent-encodes one path segment or query component. */
    fun encodeSegment(segment: String): String = encode(segment, UNRESERVED)

    private fun encode(text: String, keep: String): String {
        val out = StringBuilder()
        for (b in text.toByteArray(Charsets.UTF_8)) {
            val c = (b.toInt() and 0xff).toChar()
            if (b >= 0 && c in keep) out.append(c) else out.append('%').append("%02X".format(b.toInt() and 0xff))
        }
        return out.toString()
    }

    /** A JSON string literal of [text], quotes included. */
    fun quoteJson(text: String): String = JSONObject.quote(text)

    /** The member [name] of [json], or null when [json] is null or the member is absent or JSON null. */
    fun field(json: JSONObject?, name: String): Any? = json?.opt(name)?.takeIf { it != JSONObject.NULL }

    /** Text of a JSON value: strings as they are, numbers and booleans printed, null as "". */
    fun asText(value: Any?): String = when (value) {
        null, JSONObject.NULL -> ""
        is String -> value
        is Double -> if (value % 1.0 == 0.0 && !value.isInfinite()) value.toLong().toString() else value.toString()
        else -> value.toString()
    }

    /** Numeric value of a JSON number or numeric string; NaN for anything else. */
    fun asDouble(value: Any?): Double = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: Double.NaN
        else -> Double.NaN
    }

    /** True for a present value other than JSON null and the empty string. */
    fun isSet(value: Any?): Boolean = value != null && value != JSONObject.NULL && value != ""

    /** Rounds half up, as the web layer's Math.round does (2.5 -> 3, -2.5 -> -2). */
    fun round(value: Double): Double = floor(value + 0.5)

    fun trimmed(text: String): String = text.trim()
}
