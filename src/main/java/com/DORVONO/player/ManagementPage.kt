package com.DORVONO.player

/**
 * Private to this file, so no code outside it can name these pages.
 */
private enum class ManagementPage {
    HOME, CHANNEL, ORGANIZATION, CHANNEL_ORDER, EPG, COPY, GROUPS, GROUP, CATEGORY_ORDER, CREATE, DELETE
}
