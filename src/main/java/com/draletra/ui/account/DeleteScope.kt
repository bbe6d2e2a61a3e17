package com.draletra.ui.account

/** One choice in the delete dialog: [value] goes to the server, [label] is shown. */
data class DeleteScope(val value: String, val label: String)
