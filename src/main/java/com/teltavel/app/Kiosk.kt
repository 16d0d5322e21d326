package com.teltavel.app

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.pm.PackageManager

/** How locked down this device is for a dedicated or kiosk use. */
object Kiosk {

    data class Status(
        /** This app is the device-policy owner. */
        val deviceOwner: Boolean,
        /** Lock task mode is on. */
        val lockTask: Boolean,
        /** This app is the default home. */
        val homeApp: Boolean,
    )

    fun status(activity: Activity): Status {
        val policy = activity.getSystemService(DevicePolicyManager::class.java)
        val activities = activity.getSystemService(ActivityManager::class.java)
        // With no default home the resolver answers, which is not this package.
        @Suppress("DEPRECATION")
        val home = activity.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        return Status(
            deviceOwner = policy?.isDeviceOwnerApp(activity.packageName) == true,
            lockTask = (activities?.lockTaskModeState ?: ActivityManager.LOCK_TASK_MODE_NONE) !=
                ActivityManager.LOCK_TASK_MODE_NONE,
            homeApp = home?.activityInfo?.packageName == activity.packageName,
        )
    }
}
