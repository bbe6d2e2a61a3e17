package com.draletra

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Compose tests resume effects off the main thread; a toast made there gets the main looper, as on a device. */
@Implements(Toast::class)
class MainLooperToast {
    companion object {
        @JvmStatic @Implementation
        fun makeText(context: Context, text: CharSequence, duration: Int): Toast =
            Toast(context, Looper.getMainLooper()).apply { setDuration(duration); setText(text) }
    }
}
