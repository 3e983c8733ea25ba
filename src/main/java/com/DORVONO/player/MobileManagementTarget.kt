/*
 * Pairs an optional channel with a group id for mobile management.
 */
package com.DORVONO.player

data class MobileManagementTarget(val channel: TvChannel?, val groupId: String)
