package com.draletra

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import java.lang.reflect.Method
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.TestLifecycleApplication

/**
 * The app as a device starts it: the manifest's content providers (androidx.startup for WorkManager,
 * Firebase's init provider) are created before Application.onCreate. Robolectric creates them only
 * on first use, so this does it first (robolectric.properties names this class).
 */
class TestDraletraApp : DraletraApp(), TestLifecycleApplication {
    override fun onCreate() {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        super.onCreate()
    }

    /**
     * Compose's main-thread dispatcher lives once per JVM, and Robolectric drops the main looper's queue
     * after each test. A dispatch posted there at that moment (by work still running from the test before)
     * is lost, and the dispatcher waits for it ever after: global snapshot changes are never applied and
     * Compose never gets idle. Its dispatch callback is posted again before each test.
     */
    override fun beforeTest(method: Method) {
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        val callback = ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui)
        Handler(Looper.getMainLooper()).post(callback as Runnable)
    }

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {}
}
