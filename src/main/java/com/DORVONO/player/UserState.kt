package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * The user's own state that DvstreamHome owns and the screens share. Each field carries the name
 * the wrappers' MutableState parameters use, so a screen hands `user.favorites` and the like
 * straight to toggleFavoriteAction, recentsUpdateAction, the management wrappers and so on.
 */
internal class UserState {
    val favorites = mutableStateOf<Set<String>>(emptySet())
    val recents = mutableStateOf<List<String>>(emptyList())
    val recentNames = mutableStateOf<Map<String, String>>(emptyMap())
    val lastChannel = mutableStateOf<String?>(null)
    val myListPrograms = mutableStateOf<List<MyListProgram>>(emptyList())
    val blockedChannels = mutableStateOf<Set<String>>(emptySet())
    val hiddenChannels = mutableStateOf<Set<String>>(emptySet())
    val hiddenGroups = mutableStateOf<Set<String>>(emptySet())
    val blockedGroups = mutableStateOf<Set<String>>(emptySet())
    val customGroups = mutableStateOf<Map<String, String>>(emptyMap())
    val customGroupMembers = mutableStateOf<Map<String, List<String>>>(emptyMap())
    val channelOrder = mutableStateOf<Map<String, List<String>>>(emptyMap())
    val categoryOrder = mutableStateOf<List<String>>(emptyList())
    val epgAssignments = mutableStateOf<Map<String, String>>(emptyMap())
    val parentalPinSet = mutableStateOf(false)
    // Never stored: every start begins locked.
    val parentalUnlocked = mutableStateOf(false)
    val settings = mutableStateOf(PlayerSettings())
    val serverEntitlement = mutableStateOf<ServerEntitlementSnapshot?>(null)
    // True once loadUserState has run, so the last channel is auto-played only after it is known.
    val loaded = mutableStateOf(false)

    /** Premium from a still-valid server entitlement, else what the build grants. */
    fun isPremium(context: Context): Boolean =
        serverEntitlement.value?.takeIf { it.validUntilMillis > DORVONOClock.nowMillis() }
            ?.toPremiumEntitlement()?.isPremium
            ?: PremiumAccess.current(context).isPremium
}

/** Loads every field of [state] from AppPreferences; nothing else loads them. */
internal suspend fun loadUserState(context: Context, state: UserState) {
    state.favorites.value = AppPreferences.loadFavorites(context)
    state.recents.value = AppPreferences.loadRecents(context)
    state.recentNames.value = AppPreferences.loadRecentNames(context)
    state.lastChannel.value = AppPreferences.loadLastChannel(context)
    state.myListPrograms.value = AppPreferences.loadMyListPrograms(context)
    state.blockedChannels.value = AppPreferences.loadBlockedChannels(context)
    state.hiddenChannels.value = AppPreferences.loadHiddenChannels(context)
    state.hiddenGroups.value = AppPreferences.loadHiddenGroups(context)
    state.blockedGroups.value = AppPreferences.loadBlockedGroups(context)
    state.customGroups.value = AppPreferences.loadCustomGroups(context)
    state.customGroupMembers.value = AppPreferences.loadCustomGroupMembers(context)
    state.channelOrder.value = AppPreferences.loadChannelOrder(context)
    state.categoryOrder.value = AppPreferences.loadCategoryOrder(context)
    state.epgAssignments.value = AppPreferences.loadEpgAssignments(context)
    state.parentalPinSet.value = AppPreferences.getParentalPin(context).isNotBlank()
    state.parentalUnlocked.value = false
    state.settings.value = AppPreferences.loadPlayerSettings(context)
    state.serverEntitlement.value = AppPreferences.loadServerEntitlement(context)
    state.loaded.value = true
}
