/*
 * Kinds of provider source, stored by name; unknown names load as XTREAM.
 */
package com.DORVONO.player

enum class ProviderType { XTREAM, M3U, STALKER }
