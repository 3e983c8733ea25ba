package com.DORVONO.player

/** Licensing API failure carrying its status code. */
class LicensingApiException(
    val statusCode: Int,
    message: String
) : Exception(message)
