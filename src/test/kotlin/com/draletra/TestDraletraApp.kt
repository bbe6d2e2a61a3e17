package com.draletra

import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

/**
 * The app as a device starts it: the manifest's content providers (androidx.startup for WorkManager,
 * Firebase's init provider) are created before Application.onCreate. Robolectric creates them only
 * on first use, so this does it first (robolectric.properties names this class).
 */
class TestDraletraApp : DraletraApp() {
    override fun onCreate() {
        val info = packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS)
        info.providers.orEmpty().sortedByDescending { it.initOrder }.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        super.onCreate()
    }
}
