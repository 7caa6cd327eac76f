package app.auth

import org.json.JSONObject

/** Loose reads of Apple Music API JSON values. */
object JsonValues {
    /** A value counts when it is neither null, JSON null nor a blank string. */
    fun hasValue(value: Any?): Boolean = when (value) {
        null, JSONObject.NULL -> false
        is String -> value.isNotBlank()
        else -> true
    }

    /** The value as text; whole numbers print without a fraction. */
    fun asString(value: Any?): String = when (value) {
        is String -> value
        is Double -> if (value % 1.0 == 0.0 && value.isFinite()) value.toLong().toString() else value.toString()
        is Float -> asString(value.toDouble())
        else -> value.toString()
    }

    fun stringOr(value: Any?, fallback: String): String = if (hasValue(value)) asString(value) else fallback

    fun string(value: Any?, fallback: String = ""): String = stringOr(value, fallback)

    /** Numbers and numeric strings as a double; anything else is NaN. */
    fun toDouble(value: Any?): Double = when (value) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: Double.NaN
        else -> Double.NaN
    }

    fun toLong(value: Double): Long = value.toLong()
}
