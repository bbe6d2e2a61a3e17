// Stands in for the app's server, which cannot be had here: the owner's admin endpoints (/{slug}/api/admin/**).
package com.draletra.stubs

internal fun StubServer.ownerRoutes() {
}
