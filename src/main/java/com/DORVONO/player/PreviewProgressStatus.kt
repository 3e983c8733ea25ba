/*
 * States that PreviewProgressWatch.observe returns, from not watching through progress to stalled.
 */
package com.DORVONO.player

enum class PreviewProgressStatus { INACTIVE, ADVANCING, GRACE, WAITING, STALLED }
