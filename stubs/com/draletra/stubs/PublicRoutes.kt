// Stands in for the app's server, which cannot be had here: the public booking pages of a business.
package com.draletra.stubs

internal fun StubServer.publicRoutes() {
}
