package com.draletra.data.api

import java.io.IOException

/** Errore lato API con messaggio e codice HTTP (0 se assente). */
class ApiException(message: String, val httpCode: Int = 0) : IOException(message)
