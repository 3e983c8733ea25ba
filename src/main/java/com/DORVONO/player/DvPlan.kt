/*
 * These are the plan states a snapshot can carry; an unrecognised server name maps to FREE.
 */
package com.DORVONO.player

enum class DvPlan {
    FREE,
    TRIAL,
    PREMIUM,
    EXPIRED,
}
