/*
 * A ContentProvider used only for its onCreate hook. It captures a Context, stores it in the
 * companion object and initializes ServiceHub with it. It answers no data requests: every query,
 * insert and type lookup returns null, and delete and update report 0 rows.
 */
package com.dranetec.sdk.utils

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import app.services.ServiceHub

/**
 * Content provider which initializes the DraneTec SDK as the application is started.
 * Use this Provider to get application Context.
 */
internal class DraneTecInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        var context = context!!
        // On Android 11 and later, the context is wrapped in an attribution context tagged
        // "dranetec-sdk", so data access made through it is attributed to that tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context = context
                .createAttributionContext("dranetec-sdk")
        }
        // It is assigned before ServiceHub.initialize runs. Reading this lateinit field before
        // onCreate has run throws UninitializedPropertyAccessException.
        applicationContext = context

        ServiceHub.initialize(applicationContext)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    companion object {
        /**
         * Holds the possibly attribution-wrapped context, not necessarily the Application object
         * itself.
         */
        lateinit var applicationContext: Context
    }
}
