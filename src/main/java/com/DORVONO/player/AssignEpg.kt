/*
 * Stores which channel supplies EPG data for this channel and publishes the returned assignment
 * map to Compose state.
 */
package com.DORVONO.player

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun assignEpg(context: Context, channel: TvChannel, source: TvChannel?, epgAssignments: MutableState<Map<String, String>>) { epgAssignments.value = AppPreferences.assignEpg(context, channel.key, source?.key) }
