package co.syletia.locreporter.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import co.syletia.locreporter.service.TrackingController

/** Permission state and the requests and settings screens that grant it. */
object PermissionHelper {

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasFineLocation(context: Context): Boolean = TrackingController.hasLocationPermission(context)

    /** Before Android 10 foreground location covers the background too. */
    fun hasBackgroundLocation(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /** Before Android 13 notifications need no permission. */
    fun hasNotifications(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)

    fun isBatteryOptimizationIgnored(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) ?: true

    /** The critical permissions that onboarding waits for before tracking starts. */
    fun readyToTrack(context: Context): Boolean = hasFineLocation(context) && hasNotifications(context)

    fun foregroundRequest(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun backgroundRequest(): Array<String> = arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    fun notificationRequest(): Array<String> = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    /** From Android 11 background location is granted only on the app's settings page. */
    fun backgroundRequestNeedsSettings(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    fun appSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))

    fun batteryOptimizationIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.fromParts("package", context.packageName, null))
}
