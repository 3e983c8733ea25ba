/*
 * Makes trace values safe to log by keeping only text that matches a pattern. Keys must be two
 * short segments joined by "::", and other values must be short labels. Anything else becomes
 * "redacted", and a null key becomes "none". A field name that fails its pattern throws at
 * require.
 */
package com.DORVONO.player

private val traceKeyPattern = Regex("[A-Za-z0-9_-]{1,80}::[A-Za-z0-9_-]{1,80}")
private val traceLabelPattern = Regex("[A-Za-z0-9_:.+-]{1,100}")
private val traceFieldPattern = Regex("[A-Za-z][A-Za-z0-9]{0,30}")

fun playbackTraceKey(value: String?): String = when {
    value.isNullOrBlank() -> "none"
    traceKeyPattern.matches(value) -> value
    else -> "redacted"
}

fun playbackTraceFields(
    values: Map<String, Any?>
): String = values.entries.joinToString(" ") { (name, value) ->
    require(traceFieldPattern.matches(name))
    val rendered = when (name) {
        "key", "callerKey" -> value?.toString()?.let {
            // Keeps the "none" and "redacted" markers as they are, because checking them again
            // would turn "none" into "redacted", since it has no "::".
            it.takeIf { key -> key == "none" || key == "redacted" } ?: playbackTraceKey(it)
        } ?: playbackTraceKey(null)
        else -> value?.toString()?.takeIf(traceLabelPattern::matches) ?: "redacted"
    }
    "$name=$rendered"
}
