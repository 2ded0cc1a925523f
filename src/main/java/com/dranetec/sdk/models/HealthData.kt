/*
 * Example: a package-replaced broadcast gets hint app.updated; an action without an entry finds no
 * hint here.
 */
package com.dranetec.sdk.models

import android.content.Intent

/**
 * Hints of the health events queued for the other health changes (OtherHealthChangeEvent), by
 * intent action.
 */
object HealthData {
    val HINT_FOR_ACTIONS: Map<String, String> = mapOf(
        Intent.ACTION_MY_PACKAGE_REPLACED to "app.updated"
    )
}
