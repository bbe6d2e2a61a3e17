package com.draletra.ui.client

import android.content.Context
import android.widget.Toast

/** Short toast with [msg]. */
internal fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
