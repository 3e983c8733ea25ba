package com.DORVONO.player

/** True when at least one programme has not ended yet. */
internal fun guideProgramsAvailable(programs: List<EpgProgram>, nowMillis: Long): Boolean =
    programs.any { it.endMillis > nowMillis }
