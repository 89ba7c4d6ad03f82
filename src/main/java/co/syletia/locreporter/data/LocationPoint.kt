package co.syletia.locreporter.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Одна точка GPS-следа, которая ещё не доехала до бэкенда. Строка живёт в очереди, пока её
 * не удалят после успешной отправки; очередь переживает перезапуск приложения.
 */
@Entity(tableName = "location_points")
data class LocationPoint(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    /** Клиентский идентификатор точки. */
    @ColumnInfo(name = "client_id")
    val clientId: String,
    val lat: Double,
    val lng: Double,
    val accuracy: Float?,
    val speed: Float?,
    val bearing: Float?,
    val altitude: Double?,
    val provider: String,
    /** [android.location.Location.getTime] в миллисекундах */
    @ColumnInfo(name = "fix_time")
    val fixTime: Long,
    @ColumnInfo(name = "battery_pct")
    val batteryPct: Int?,
    @ColumnInfo(name = "attempts")
    val attempts: Int = 0,
    /** Когда точка вошла в очередь (wall-clock ms). */
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
)
