/*
 * Checks whether the app holds Android's CAMERA runtime permission, and reports the result either
 * as a Boolean or as the string "granted" or "denied".
 */
package com.zallalix.pose

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object CameraPermissionHelper {
    fun hasCameraPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    fun permissionStatus(context: Context): String {
        return if (hasCameraPermission(context)) "granted" else "denied"
    }
}
