package com.draletra.ui.clients

// Throws the given throwable without wrapping it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // Never returns; the return type lets callers write `throw rethrow(e)`.
    throw thrown
}
