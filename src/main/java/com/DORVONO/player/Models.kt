/*
 * Joins the channel key, start and end with "::", for example "ch7::1000::4600".
 */
package com.DORVONO.player

fun myListProgramKey(channelKey: String, startMillis: Long, endMillis: Long): String =
    "$channelKey::$startMillis::$endMillis"
