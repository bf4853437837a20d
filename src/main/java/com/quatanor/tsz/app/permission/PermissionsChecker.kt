package com.quatanor.tsz.app.permission

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

/**
 * Tells whether any of a set of runtime permissions is still not granted to the app.
 */
class PermissionsChecker(context: Context) {

    private val context: Context = context.applicationContext

    fun lacksPermissions(vararg permissions: String): Boolean {
        return permissions.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_DENIED
        }
    }
}
