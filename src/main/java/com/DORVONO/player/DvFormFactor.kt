/*
 * Lists the three form factors a device profile can report.
 */
package com.DORVONO.player

enum class DvFormFactor {
    TV,
    PHONE,
    TABLET
}
