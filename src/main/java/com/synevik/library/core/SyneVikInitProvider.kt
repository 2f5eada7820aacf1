/*
 * Android creates this content provider at app startup, before Application.onCreate, and it serves
 * only to bootstrap the SDK. attachInfo checks the provider entry, then onCreate loads a host
 * suffix from manifest meta-data into AppModules and calls SyneVik.initService. Every data
 * operation is a stub.
 */
package com.synevik.library.core

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.net.Uri
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.synevik.library.di.AppModules

@VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
class SyneVikInitProvider : ContentProvider() {
    /**
     * Runs before onCreate. An authority equal to the fixed library string stops startup with an
     * error that points to a missing applicationId.
     */
    override fun attachInfo(context: Context?, providerInfo: ProviderInfo?) {
        when {
            providerInfo == null -> throw NullPointerException("SyneVikInitProvider ProviderInfo cannot be null.")
            "com.synevik.library.helpcrunchinitprovider" == providerInfo.authority -> throw IllegalStateException(
                "Incorrect provider authority in manifest. Most " + "likely due to a missing applicationId variable in application's build.gradle."
            )
            else -> super.attachInfo(context, providerInfo)
        }
    }

    /**
     * When the meta-data bundle or key is absent, the suffix is "com". It is assigned before
     * SyneVik.initService runs.
     */
    private fun applyHostFromMetaData(context: Context) {
        with(context.packageManager) {
            val info = getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            val host = info.metaData?.getString("com.synevik.sdk.HOST")
                ?: "com"
            AppModules.domainSuffix = host
        }
    }

    /**
     * With no context this returns false and skips setup. Otherwise it reports true, and repeat
     * calls to initService return early.
     */
    override fun onCreate(): Boolean {
        val context = context ?: return false
        applyHostFromMetaData(context)
        SyneVik.initService(context)
        Log.i(SyneVik.TAG + "InitProvider", "SyneVik initialization successful")
        return true
    }

    /**
     * The provider exposes no data, so insert, query and getType return null, and update and
     * delete return 0.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }
}
