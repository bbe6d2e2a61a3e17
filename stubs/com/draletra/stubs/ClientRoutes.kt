// Stands in for the app's server, which cannot be had here: the client's own endpoints (/api/client/**).
package com.draletra.stubs

import org.json.JSONObject

internal fun State.profile(a: Account): JSONObject = JSONObject().put("client_id", a.id).put("phone", a.phone ?: "")
    .put("name", a.name).put("birthday", a.birthday).put("avatar", a.avatar).put("avatar_url", a.avatarUrl)

internal fun StubServer.clientRoutes() {
}
