package co.syletia.locreporter.data

import android.content.Context
import android.os.BatteryManager

/**
 * Небольшие хелперы, которые читают системное состояние телефона.
 */
object DeviceInfo {
    /** versionName из PackageManager; "unknown", если прочитать не удалось. */
    fun appVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
    } catch (_: Throwable) {
        "unknown"
    }

    /**
     * Процент заряда 0–100 из `BatteryManager.BATTERY_PROPERTY_CAPACITY`. null — если сервис
     * недоступен или значение вне диапазона.
     */
    fun batteryPercent(context: Context): Int? {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return if (level in 0..100) level else null
    }
}
