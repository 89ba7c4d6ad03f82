package co.syletia.locreporter.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocationPointDao {

    @Insert
    suspend fun insert(point: LocationPoint): Long

    /** Следующий батч к отправке, самые старые точки первыми. */
    @Query("SELECT * FROM location_points ORDER BY fix_time ASC, id ASC LIMIT :limit")
    suspend fun pendingBatch(limit: Int): List<LocationPoint>

    /** Удалить точки по их id. */
    @Query("DELETE FROM location_points WHERE id IN (:ids)")
    suspend fun delete(ids: List<Long>)

    /** Увеличить счётчик попыток отправки. */
    @Query("UPDATE location_points SET attempts = attempts + 1 WHERE id IN (:ids)")
    suspend fun incrementAttempts(ids: List<Long>)

    @Query("SELECT COUNT(*) FROM location_points")
    suspend fun count(): Int

    @Query("SELECT COUNT(*) FROM location_points")
    fun countFlow(): Flow<Int>

    /**
     * Защита от переполнения: оставляет `max` самых свежих точек, самые старые выбрасываются.
     */
    @Query("DELETE FROM location_points WHERE id NOT IN (SELECT id FROM location_points ORDER BY fix_time DESC, id DESC LIMIT :max)")
    suspend fun trimTo(max: Int)
}
