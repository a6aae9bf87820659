package com.selmemex.ats

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle

/**
 * What the SDK knows of the app: its Context, and whether one of its activities is in the foreground.
 */
object LRAtsManagerHelper {
    var context: Context? = null
    var appInForeground: Boolean = false
}

/**
 * Declared in the SDK's AndroidManifest.xml, so that Android creates it at the app's start: it
 * hands the SDK the application Context and follows the activities' lifecycle.
 */
class LRAtsInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val application = context?.applicationContext as? Application ?: return false
        LRAtsManagerHelper.context = application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                LRAtsManagerHelper.appInForeground = true
            }

            override fun onActivityPaused(activity: Activity) {
                LRAtsManagerHelper.appInForeground = false
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
