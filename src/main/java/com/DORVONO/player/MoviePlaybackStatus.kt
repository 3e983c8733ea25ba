/*
 * Turns player and track state into the short strings the movie screen shows: a loading label or
 * null, a readable subtitle-track name, and a short stable key for diagnostics. All three are
 * plain functions of their arguments.
 */
package com.DORVONO.player

import androidx.media3.common.Player
import java.security.MessageDigest
import java.util.Locale

/**
 * Returns null when no label should show. The when takes the first matching branch, so the order
 * of the checks decides which text wins.
 */
fun movieLoadingLabel(
    preparing: Boolean,
    state: Int,
    hasReady: Boolean,
    seeking: Boolean,
    failed: Boolean
): String? = when {
    // Failure and end are checked first, so they hide the label whatever the other flags are.
    failed || state == Player.STATE_ENDED -> null
    // A seek shows "Seeking" only while preparing or buffering. A seek in the ready state falls
    // through to null.
    seeking && (preparing || state == Player.STATE_BUFFERING) -> "Seeking"
    // Buffering before the first ready state counts as initial loading. Later buffering shows
    // "Buffering".
    preparing || (state == Player.STATE_BUFFERING && !hasReady) -> "Loading video"
    // Reached only after a first ready state, e.g. BUFFERING with hasReady true and preparing
    // false.
    state == Player.STATE_BUFFERING -> "Buffering"
    else -> null
}

/**
 * For example, ("fr", "SDH", 0) gives "French — SDH". A blank or "und" language with no label
 * gives "Subtitle 1". A label equal to the language name is dropped.
 */
fun movieSubtitleLabel(language: String?, label: String?, index: Int): String {
    // An unknown tag can give an empty display name, which the takeIf turns into null.
    val languageName = language?.takeUnless { it.isBlank() || it == "und" }
        ?.let { Locale.forLanguageTag(it).getDisplayName(Locale.ENGLISH) }
        ?.takeIf { it.isNotBlank() }
    return listOfNotNull(languageName, label?.takeUnless { it.isBlank() || it == languageName })
        .joinToString(" — ")
        .ifBlank { "Subtitle ${index + 1}" }
}

fun movieDiagnosticKey(resumeKey: String, url: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val identity = resumeKey.ifBlank { url }.toByteArray()
    // Keeps the first 8 bytes of the SHA-256 digest as 16 hex characters. A blank resumeKey falls
    // back to the url.
    return "vod::" + digest.digest(identity).take(8).joinToString("") { "%02x".format(it) }
}
