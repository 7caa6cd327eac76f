package app.library.core

import org.json.JSONObject

/**
 * Reads loosely typed values out of org.json objects. (TrackJsonMapper's field readers work by key
 * and take only real JSON strings; these take any scalar value.)
 */
object JsonValues {
    /** Strings, numbers and booleans. Null, JSONObject.NULL, objects and arrays are not scalars. */
    fun isScalar(value: Any?): Boolean = value is String || value is Number || value is Boolean

    /** The text of a scalar. Whole numbers lose their fraction: 12.0 gives "12". */
    fun asString(value: Any): String = if (value is Number) JSONObject.numberToString(value) else value.toString()

    /** A finite number from a JSON number or a numeric string; anything else is null. */
    fun toDouble(value: Any?): Double? {
        val d = when (value) {
            is Number -> value.toDouble()
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
        return d?.takeIf { it.isFinite() }
    }
}
