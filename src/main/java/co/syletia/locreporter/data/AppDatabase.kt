package co.syletia.locreporter.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Room-база на одну таблицу `location_points` — это очередь офлайн-кэша точек.
 *
 * `fallbackToDestructiveMigration()`: при апгрейде схемы очередь просто сбрасывается.
 */
@Database(entities = [LocationPoint::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun locationPointDao(): LocationPointDao

    companion object {
        /** Жёсткий потолок очереди точек. */
        const val QUEUE_CAP = 10_000

        fun build(context: Context): AppDatabase = Room.databaseBuilder(
            context,
            AppDatabase::class.java,
            "locreporter.db",
        )
            .fallbackToDestructiveMigration()
            .build()
    }
}
